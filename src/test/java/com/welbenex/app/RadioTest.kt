/*
 * Tests the public radio screen, its playback service and programme reminders. Robolectric does
 * not run services that the activity starts, so the test builds the service itself and hands it
 * each recorded start intent. ShadowMediaPlayer is given media info for the stream URL so playback
 * can prepare, or an exception for a URL meant to fail. launch() starts the backend and waits for
 * a text that appears once the screen has loaded, and the presenter test reads the formatted
 * schedule lines.
 */
package com.welbenex.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The public radio page, its playback service and reminders; the presenter line rule. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class RadioTest {
    // The v2 rule resumes the screens' coroutines on the main thread, as on a device (the first
    // rule resumes them on OkHttp's threads, where a state write can race the composition).
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app get() = TestBackend.context as Application

    private fun launch(): ActivityScenario<PublicRadioActivity> {
        TestBackend.start()
        // The awaited announcement text marks that the screen's data has arrived.
        return ActivityScenario.launch(PublicRadioActivity::class.java).also { waitFor("Church office closed on Monday") }
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun radioShowsStationPlaysThroughTheServiceAndKeepsReminders() {
        // The stream URL is built from the string that start returns.
        val stream = TestBackend.start() + "stream"
        // Registers the stream with the fake media player: 60 000 ms long, ready after a 0 ms
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), ShadowMediaPlayer.MediaInfo(60_000, 0))
        TestBackend.freshProcess()
        val scenario = launch()
        listOf("NTC Radio", "98.6 FM", "The Word on air, day and night", "On air").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Now: ", substring = true).assertExists()

        // The service gets what the screen sent it, in order: QUERY, CONFIG (the stream), TOGGLE.
        val service = Robolectric.buildService(RadioPlaybackService::class.java).create()
        fun deliver() {
            // Drains every start intent the app has recorded, delivering each to the one service
            // instance, then idles the main looper so the service's replies reach the screen.
            while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
        deliver()
        rule.onNodeWithText("Play").performClick()
        deliver()
        waitFor("Playing live")
        rule.onNodeWithText("Stop").assertExists()
        // The 30 minute sleep timer is another service command, so it has to be delivered before
        // its end time can appear.
        rule.onNodeWithText("30 min").performClick()
        deliver()
        waitFor("Sleep timer ends at", substring = true)

        rule.onNodeWithText("Notifications").performClick()
        // The shadow records started activities in order, so each button press is checked against
        // the next one.
        assertEquals(AppNotificationsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        rule.onNodeWithText("Staff sign in").performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Remind me on the week's first programme: weekly work enqueued, still on after a restart.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Remind me"))
        rule.onAllNodesWithText("Remind me")[0].performClick()
        // Following a programme stores its id in the followed_programmes set; exactly one is
        // expected.
        val followed = app.getSharedPreferences("ntc_radio", Context.MODE_PRIVATE).getStringSet("followed_programmes", null)!!.single()
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("radio-programme-$followed").get().single().state }
        assertEquals(WorkInfo.State.ENQUEUED, work())
        // Recreating the activity shows the reminder read back from storage as Reminder on.
        scenario.recreate()
        waitFor("Church office closed on Monday")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Reminder on"))
        rule.onNodeWithText("Reminder on").performClick()
        // Turning it off cancels the unique work and empties the stored set.
        assertEquals(WorkInfo.State.CANCELLED, work())
        assertTrue(app.getSharedPreferences("ntc_radio", Context.MODE_PRIVATE).getStringSet("followed_programmes", null)!!.isEmpty())
        scenario.close()
    }

    /** A reconnect that waits after a stream error outlives the screen's query; denied audio focus quits. */
    @Test
    fun aWaitingReconnectKeepsTheServiceAndDeniedAudioFocusStopsIt() {
        TestBackend.start()
        // Loading this URL throws, so every play attempt fails.
        val broken = "https://stream.radio.example/broken"
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), IOException("unreachable"))
        // Builds a new service instance and delivers each action in order, all carrying the broken
        // stream URL.
        fun start(vararg actions: String) = Robolectric.buildService(RadioPlaybackService::class.java).create().apply {
            actions.forEach { withIntent(Intent(app, RadioPlaybackService::class.java).setAction(it)
                .putExtra(RadioPlaybackService.EXTRA_STREAM_URL, broken)).startCommand(0, 1) }
        }.get()
        start(RadioPlaybackService.ACTION_CONFIG)

        // After a failed play the service waits to reconnect, so the query that follows does not
        // stop it.
        assertFalse(shadowOf(start(RadioPlaybackService.ACTION_PLAY, RadioPlaybackService.ACTION_QUERY)).isStoppedBySelf)
        // The next audio focus request is refused, and a play then stops the service and its
        // foreground state.
        shadowOf(app.getSystemService(AudioManager::class.java)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        val denied = shadowOf(start(RadioPlaybackService.ACTION_PLAY))
        assertTrue(denied.isStoppedBySelf && denied.isForegroundStopped)
    }

    @Test
    fun presenterLineJoinsDistinctNamesDropsBlanksAndIsLeftOutWithoutPresenters() {
        val scenario = launch()
        val list = rule.onNode(hasScrollAction())
        // Lines are matched whole, time range then names joined by " & ", so scrolling fails
        // unless the exact text is present.
        list.performScrollToNode(hasText("06:00–12:00 · Sister Nthabiseng Lebona & Brother Tšepo Khali")) // Morning Glory
        list.performScrollToNode(hasText("14:00–18:00 · Sister Nthabiseng Lebona")) // Afternoon Praise: twice, plus a blank guest
        // A programme without presenters shows only its time range.
        list.performScrollToNode(hasText("00:00–06:00")) // Night Worship has no presenters
        scenario.close()
    }
}
