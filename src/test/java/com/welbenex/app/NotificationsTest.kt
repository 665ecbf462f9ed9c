/*
 * Drives the app notifications screen through a Compose test rule against the test backend, and
 * confirms each step on the server as well as on screen. The server() helper reads the list and
 * preferences back from the API for this installation's id, which is what ties read marks and
 * preferences to this device. One test opens an item, then changes category switches in the
 * preferences dialog. The other launches the screen the way a push tap does, with and without the
 * open_action extra. Each test starts the backend before launching the activity.
 */
package com.welbenex.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.welbenex.app.api.AppNotificationListResponse
import com.welbenex.app.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notifications list, marking read, preferences, and opening from a push tap. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    // The v2 rule resumes the screens' coroutines on the main thread, as on a device (the first
    // rule resumes them on OkHttp's threads, where a state write can race the composition).
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context get() = TestBackend.context

    /**
     * Polls the semantics tree for up to ten seconds until a node whose whole text equals this
     * appears. The screen fills in asynchronously, so asserting at once would see it before
     * loading.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun server(): AppNotificationListResponse =
        runBlocking { ApiClient.instance.getAppNotifications(null, NotificationRegistration.installationId(context)) }.body()!!

    @Test
    fun listShowsUnreadOpenMarksReadAndPreferencesAreKeptAndSent() {
        TestBackend.start()
        val screen = ActivityScenario.launch(AppNotificationsActivity::class.java)
        waitFor("3 unread") // a new installation has read none
        // Opening an item marks it read, so the unread count drops from 3 to 2 and its read_at on
        // the server becomes non-null.
        rule.onNodeWithText("Youth Conference").performClick()
        waitFor("2 unread")
        assertNotNull(server().notifications.data.single { it.title == "Youth Conference" }.read_at)
        rule.onNodeWithText("Done").performClick()

        // Events switched and dropped with "Not now"; Radio switched off and kept with "Done".
        rule.onNodeWithContentDescription("Notification preferences").performClick()
        // Switches are addressed by position in the dialog, so reordering them changes which
        // category each step flips.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithContentDescription("Notification preferences").performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Done").performClick()
        // Each default passed to getBoolean is the opposite of the expected value, so both asserts
        // pass only if the key was really written: radio off, and events still on because the flip
        // dismissed with Not now was discarded.
        val prefs = context.getSharedPreferences("ntc_notifications", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("radio", true))
        assertTrue(prefs.getBoolean("events", false))
        // The server copy is updated asynchronously, so the test polls until radio is off there
        // before checking that events stayed on.
        rule.waitUntil(10_000) { !server().preferences.radio }
        assertTrue(server().preferences.events)
        screen.close()
    }

    @Test
    fun pushTapOpensItsNotificationOnlyWithOpenAction() {
        TestBackend.start()
        // One intent serves both launches: first with only announcement_id, then with open_action
        // added to this same intent.
        val intent = Intent(context, AppNotificationsActivity::class.java).putExtra("announcement_id", 1)
        val plain = ActivityScenario.launch<AppNotificationsActivity>(intent)
        waitFor("3 unread")
        // Without open_action no item is opened: no Done button is shown and the count stays at 3.
        assertEquals(0, rule.onAllNodesWithText("Done").fetchSemanticsNodes().size)
        plain.close()

        val opened = ActivityScenario.launch<AppNotificationsActivity>(intent.putExtra("open_action", true))
        // With open_action, announcement 1 opens directly, so its Done appears and it is marked
        // read.
        waitFor("Done")
        waitFor("2 unread")
        assertNotNull(server().notifications.data.single { it.id == 1 }.read_at)
        opened.close()
    }
}
