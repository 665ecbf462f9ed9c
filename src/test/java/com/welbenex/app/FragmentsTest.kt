/*
 * Robolectric tests that drive the view-based dashboard and the member and visitor lists in
 * FragmentHostActivity, plus the Compose detail screen opened from a row, against the server
 * TestBackend provides. Each test signs in and uses unique() to make names and mobiles unique. It
 * then acts through the add dialog or ApiClient and checks both the screen and what the server
 * stored. Replies land on the main looper, so every wait polls it.
 */
package com.welbenex.app

import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.Member
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FragmentsTest {
    /**
     * An empty rule starts no activity of its own; the tests launch their own activities, and the
     * rule finds whatever Compose content they host.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Builds the Bearer header from the token saved in ntc_prefs, so direct API calls act as the
     * signed-in user.
     */
    private fun auth() = "Bearer " + TestBackend.context.getSharedPreferences("ntc_prefs", 0).getString("token", "")

    /**
     * Polls the condition, running pending main-looper work and sleeping 25 ms between checks so
     * network replies can post back. After 30 seconds it fails with an AssertionError.
     */
    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!until()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met")
            ShadowLooper.idleMainLooper(); Thread.sleep(25)
        }
    }

    /**
     * Takes the last seven digits of nanoTime; with a leading 5 this makes an eight-digit mobile
     * that differs between runs.
     */
    private fun unique() = System.nanoTime().toString().takeLast(7)

    /**
     * Reads straight from the API to check what the server stored, not what a screen shows; the !!
     * fails the test on an empty body.
     */
    private fun members(): List<Member> = runBlocking { ApiClient.instance.getMembers(auth()) }.body()!!.data

    private fun visitors(): List<Member> = runBlocking { ApiClient.instance.getVisitors(auth()) }.body()!!.data

    /** The rows the list shows, after laying it out tall enough to hold them all. */
    private fun rows(list: RecyclerView): List<android.view.View> {
        // A 100,000 px tall layout lets the RecyclerView bind every row at once, instead of only
        // those that fit a normal-height window.
        list.measure(1080, 100_000); list.layout(0, 0, 1080, 100_000)
        return (0 until list.childCount).map(list::getChildAt)
    }

    private fun rowText(row: android.view.View) = row.findViewById<TextView>(R.id.member_name).text.toString()

    /**
     * With a null type no extra is set, which opens the dashboard. onActivity runs before launch
     * returns, so activity is already set.
     */
    private fun launch(type: String?): FragmentHostActivity {
        val intent = Intent(TestBackend.context, FragmentHostActivity::class.java).apply { type?.let { putExtra("type", it) } }
        lateinit var activity: FragmentHostActivity
        ActivityScenario.launch<FragmentHostActivity>(intent).onActivity { activity = it }
        return activity
    }

    /** Opens the add dialog unless it is still open, fills name, surname and mobile and presses Save. */
    private fun add(activity: FragmentHostActivity, name: String, mobile: String): AlertDialog {
        if (ShadowDialog.getLatestDialog()?.isShowing != true) {
            activity.findViewById<android.view.View>(R.id.add_fab).performClick()
            ShadowLooper.idleMainLooper()
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.name_input)!!.setText(name)
        dialog.findViewById<EditText>(R.id.surname_input)!!.setText("Tester")
        dialog.findViewById<EditText>(R.id.mobile_input)!!.setText(mobile)
        dialog.findViewById<Button>(R.id.save_button)!!.performClick()
        return dialog
    }

    @Test
    fun dashboardThenMemberListAddAndDetailSave() {
        TestBackend.signIn()
        val recent = "Dash${unique()}"
        runBlocking { ApiClient.instance.storeMember(auth(), mapOf("name" to recent, "mobile" to "5${unique()}")) }
        val dashboard = launch(null)
        settle { dashboard.findViewById<TextView>(R.id.branch_name_text).text == "Maseru Central Dashboard" }
        assertEquals("Maseru · NTC", dashboard.findViewById<TextView>(R.id.branch_location_text).text)
        val total = runBlocking { ApiClient.instance.getMembers(auth()) }.body()!!.total
        assertEquals(total.toString(), dashboard.findViewById<TextView>(R.id.members_count).text)
        // The newest member is listed first, and with no surname its row text ends in the joining
        // space.
        assertEquals("$recent ", rowText(rows(dashboard.findViewById(R.id.recent_members_list)).first()))

        val name = "Frag${unique()}"
        val activity = launch("members")
        assertEquals("Branch Members", activity.findViewById<TextView>(R.id.list_title).text)
        // An empty name is refused before any request: a toast appears and the dialog stays open.
        val refused = add(activity, "", "5${unique()}")
        assertEquals("Name and Mobile are required", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isShowing)

        val dialog = add(activity, name, "5${unique()}")
        settle { !dialog.isShowing }
        assertEquals("Saved successfully", ShadowToast.getTextOfLatestToast())
        // A member added from the member list gets status Active on the server; the visitor test
        // expects no status.
        assertEquals("Active", members().single { it.name == name }.status)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        settle { rows(list).any { rowText(it) == "$name Tester" } }
        rows(list).first { rowText(it) == "$name Tester" }.performClick()

        settle { activity.supportFragmentManager.findFragmentById(R.id.container) is DetailFragment }
        // The detail screen is Compose, so the rule, not settle, waits for the member's name.
        rule.waitUntil(30_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Member Details").assertExists()
        rule.onNodeWithText("Residence").performScrollTo().performTextReplacement("Roma")
        rule.onNodeWithText("Save Profile").performScrollTo().performClick()
        // Polls the server, so the check proves the save was stored and not only shown.
        rule.waitUntil(30_000) { members().single { it.name == name }.residence == "Roma" }
        // A second after a successful save the detail closes back to the list.
        settle {
            // idleFor moves the paused looper clock forward 100 ms per pass, so the delayed close
            // runs without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            activity.supportFragmentManager.findFragmentById(R.id.container) is ListFragment
        }
    }

    @Test
    fun visitorListShowsALoadFailureAddsAVisitorAndShowsTheServersRefusal() {
        TestBackend.signIn()
        // Inside withApiAt, the first launch's load fails with the connection toast; the second
        // launch below loads normally.
        TestBackend.withApiAt { launch("visitors"); settle { ShadowToast.getTextOfLatestToast()?.startsWith("Error: Failed to connect") == true } }
        val name = "Visit${unique()}"
        val activity = launch("visitors")
        assertEquals("Branch Visitors", activity.findViewById<TextView>(R.id.list_title).text)
        // The seeded member Thabo holds 58001002; the server refuses it for anyone else.
        val dialog = add(activity, name, "58001002")
        // The toast carries only the status code, and the dialog stays open for the retry below.
        settle { ShadowToast.getTextOfLatestToast() == "Error: 422" }
        assertTrue(dialog.isShowing)
        add(activity, name, "5${unique()}")
        settle { !dialog.isShowing }
        // A visitor is stored with no status and is absent from the members list.
        assertNull(visitors().single { it.name == name }.status)
        assertTrue(members().none { it.name == name })
        settle { rows(activity.findViewById(R.id.recycler_view)).any { rowText(it) == "$name Tester" } }
    }
}
