/*
 * Robolectric tests for MainActivity's Compose screen against the server TestBackend provides.
 * They cover start-up sync and offline caching, drawer and bar navigation, outside links, role
 * checks and logout. Each test starts from freshProcess, signs in with a role, launches the
 * activity and waits by idling the main looper inside the Compose rule. Prefs are read from
 * ntc_prefs to check what the screen saved, and started intents are taken with next.
 */
package com.welbenex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.welbenex.app.TestBackend.ADMIN
import com.welbenex.app.TestBackend.SCAN_MANAGER
import com.welbenex.app.api.ApiClient
import com.welbenex.app.data.repository.LoadResult
import com.welbenex.app.data.repository.MemberRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen (MainActivity), and "Messages" (ProfileScreen). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class MainScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Waits running the main looper, where the screens' coroutines resume after each call. */
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * A getter, so every use reads ntc_prefs again after freshProcess and signIn.
     */
    private val prefs get() = TestBackend.context.getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)

    /**
     * Runs before every test; the first test calls it again with runWorkers = false.
     */
    @Before
    fun fresh() = TestBackend.freshProcess()

    private fun launchMain(): MainActivity {
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity
    }

    /**
     * Text alone would also match titles; requiring a click action picks the tab, button or drawer
     * item.
     */
    private fun tap(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    private fun drawer(item: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.waitForIdle()
        tap(item)
        rule.waitForIdle()
    }

    /**
     * A title is the same text without a click action, so a matching tab or drawer item does not
     * satisfy this check.
     */
    private fun assertTitle(title: String) = rule.onNode(hasText(title) and !hasClickAction()).assertExists()

    /**
     * Each call takes the next started intent, in start order.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun theMainScreenSyncsOnStartNavigatesAndLogsOut() {
        // With background workers off, only the main screen's start-up can send the queued member.
        TestBackend.freshProcess(runWorkers = false)
        TestBackend.signIn(ADMIN)
        val repository = MemberRepository.getInstance(TestBackend.context)
        val name = "Queued${System.nanoTime()}"
        // Always eight digits: a 5, then nanoTime modulo 10,000,000 padded to seven; for example,
        // remainder 1234 gives 50001234.
        val mobile = "5" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0')
        // While offline, createRecord queues the member instead of sending it.
        TestBackend.network(online = false)
        runBlocking {
            repository.createRecord("members", mapOf("name" to name, "mobile" to mobile))
        }
        TestBackend.network(online = true)

        val main = launchMain()
        // The queued write reaches the server, and the offline copy is refreshed with it.
        waitUntil { prefs.getString("cached_members", "").orEmpty().contains(name) }
        val token = prefs.getString("token", null)
        // The search returns exactly this member, so the queued write reached the server once.
        val onServer = runBlocking { ApiClient.instance.getMembers("Bearer $token", search = name) }.body()!!.data
        assertEquals(listOf(name), onServer.map { it.name })
        // Loaded inside withApiAt, the result comes from the offline copy, as fromCache confirms.
        val offline = TestBackend.withApiAt { runBlocking { repository.loadMembers("members") } } as LoadResult.Success
        assertTrue(offline.fromCache)
        assertTrue(offline.data.any { it.name == name && it.id > 0 })

        drawer("Members")
        assertTitle("Members")
        // The search box is the only node that accepts text.
        rule.onNode(hasSetTextAction()).performTextInput(name)
        // The row is found by its mobile, which only this member has.
        waitUntil { rule.onAllNodes(hasText(mobile) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap(mobile)
        assertTitle("Details")
        rule.onNodeWithContentDescription("Back").performClick()
        assertTitle("Members")
        tap("Overview")
        assertTitle("Dashboard")

        drawer("Logout")
        rule.onNodeWithText("Are you sure you want to log out?").assertExists()
        // Cancel must close the dialog without logging out; the true default below makes a missing
        // flag fail the check too.
        tap("Cancel")
        assertTrue(rule.onAllNodesWithText("Are you sure you want to log out?").fetchSemanticsNodes().isEmpty())
        assertFalse(prefs.getBoolean("staff_logged_out", true))
        drawer("Logout")
        // Picked by its dialog ancestor, since the drawer item is also a clickable Logout.
        rule.onNode(hasText("Logout") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        assertTrue(prefs.getBoolean("staff_logged_out", false))
        // Logout opens PublicRadioActivity and finishes the main screen.
        assertEquals(PublicRadioActivity::class.java.name, next(main).component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun withNothingQueuedTheStartStillPreloadsTheOfflineCopy() {
        TestBackend.signIn(ADMIN)
        launchMain()
        // Waits only for the visitors cache, which is written at start-up even with nothing
        // queued.
        waitUntil { prefs.contains("cached_visitors") }
        val token = prefs.getString("token", null)
        // perPage = 500 fetches the whole list in one page, so the ids can be compared in order.
        val onServer = runBlocking { ApiClient.instance.getVisitors("Bearer $token", perPage = 500) }.body()!!.data
        val repository = MemberRepository.getInstance(TestBackend.context)
        val offline = TestBackend.withApiAt { runBlocking { repository.loadMembers("visitors") } } as LoadResult.Success
        assertTrue(offline.fromCache)
        assertEquals(onServer.map { it.id }, offline.data.map { it.id })
    }

    @Test
    fun theWebAdminAndTheOtherActivitiesOpenFromTheBars() {
        TestBackend.signIn(ADMIN)
        // start gives the API base URL; dropping the api/ suffix gives the web admin address that
        // both tabs open.
        val webAdmin = TestBackend.start().removeSuffix("api/")
        val main = launchMain()
        for (tab in listOf("Admin", "More")) {
            tap(tab)
            val view = next(main)
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(webAdmin, view.dataString)
        }
        for ((item, screen) in listOf(
            "User Management" to UserManagementActivity::class.java,
            "NFC Attendance" to NfcAttendanceActivity::class.java,
            "Radio Stream" to PublicRadioActivity::class.java,
            "Notifications" to AppNotificationsActivity::class.java,
        )) {
            drawer(item)
            assertEquals(screen.name, next(main).component?.className)
        }
        // Created directly: on create it opens the users page of the web admin and finishes.
        val users = Robolectric.buildActivity(UserManagementActivity::class.java).create().get()
        assertEquals(webAdmin + "users", next(users).dataString)
        assertTrue(users.isFinishing)
    }

    @Test
    fun rolesDecideWhatTheMainScreenOffers() {
        TestBackend.signIn(SCAN_MANAGER)
        // A scan manager is sent straight on to NFC attendance, and the main screen finishes at
        // once.
        val scanner = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(scanner.isFinishing)
        assertEquals(NfcAttendanceActivity::class.java.name, next(scanner).component?.className)

        // commit writes synchronously, so the next launch sees role Pastor, which shows More but
        // not Admin or User Management.
        prefs.edit().putString("user_role", "Pastor").commit()
        launchMain()
        rule.onNodeWithText("More").assertExists()
        assertTrue(rule.onAllNodesWithText("Admin").fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithText("User Management").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun messagesShowsTheSignedInUsersDetails() {
        TestBackend.signIn(ADMIN)
        launchMain()
        drawer("Messages")
        assertTitle("Profile")
        rule.onNodeWithText("Personal Details").assertExists()
        // The profile shows the first ten characters of the saved token.
        rule.onNodeWithText(prefs.getString("token", null)!!.take(10)).assertExists()
    }
}
