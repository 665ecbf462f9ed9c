/*
 * Tests the Firebase messaging service: a new token registers the installation with the server,
 * and each incoming data message posts a notification, raises the stored unread count and carries
 * a tap intent to the notifications screen. message() builds a data payload with an announcement
 * id, a fixed title and body, and an optional category. The second test flips category switches in
 * the notifications preferences and checks which messages still produce a notification.
 */
package com.welbenex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.welbenex.app.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Device registration with the server and incoming pushes; the category filter. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val context get() = TestBackend.context
    private val prefs get() = context.getSharedPreferences("ntc_notifications", Context.MODE_PRIVATE)
    private val manager get() = context.getSystemService(NotificationManager::class.java)

    /**
     * A null category leaves that key out of the payload entirely.
     */
    private fun message(id: Int, category: String?) = RemoteMessage.Builder("ntc@fcm").setData(
        listOfNotNull("announcement_id" to "$id", "title" to "Live now", "body" to "Tune in.", category?.let { "category" to it }).toMap()
    ).build()

    @Test
    fun newTokenRegistersTheDeviceAndAMessageIsShownCountedAndOpensTheNotifications() {
        TestBackend.start()
        val installation = NotificationRegistration.installationId(context)
        // Events is switched off before registering, so seeing events off on the server proves the
        // preferences were sent with the token.
        prefs.edit().putBoolean("events", false).commit()
        val service = Robolectric.buildService(NtcFirebaseMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-public")
        // The server now holds this device with the preferences it was registered with.
        val deadline = System.currentTimeMillis() + 10_000
        // Registration runs asynchronously, so this polls for up to ten seconds until the server
        // shows events off.
        while (runBlocking { ApiClient.instance.getAppNotifications(null, installation) }.body()!!.preferences.events) {
            assertTrue("device not registered", System.currentTimeMillis() < deadline); Thread.sleep(50)
        }

        service.onMessageReceived(message(1, "radio"))
        // The notification id is the announcement id.
        val shown = shadowOf(manager).getNotification(1)
        // The title is the radio category's heading, and the message's own title becomes the text.
        assertEquals("Voice of God FM", shown.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Live now", shown.extras.getCharSequence(Notification.EXTRA_TEXT))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(AppNotificationsActivity::class.java.name, tap.component!!.className)
        assertEquals(1, tap.getIntExtra("announcement_id", 0))
        // open_action makes the notifications screen open this announcement directly.
        assertTrue(tap.getBooleanExtra("open_action", false))
        assertEquals(1, prefs.getInt("unread", 0))

        // A later announcement leaves the earlier notification opening its own.
        service.onMessageReceived(message(2, "radio"))
        // Each notification's tap intent keeps its own announcement id, so the second does not
        // overwrite the first.
        assertEquals(listOf(1, 2), listOf(1, 2).map { shadowOf(shadowOf(manager).getNotification(it).contentIntent).savedIntent.getIntExtra("announcement_id", 0) })
    }

    @Test
    fun messageIsDroppedOnlyWhenItsCategoryIsSwitchedOff() {
        val service = Robolectric.buildService(NtcFirebaseMessagingService::class.java).create().get()
        fun receiveAll(base: Int) = listOf("radio", "events", "administration", null)
            .forEachIndexed { index, category -> service.onMessageReceived(message(base + index, category)) }
        // First round: only events is on, so of ids 10 to 13 only 11 shows. Second round: radio
        // and administration are on, so 20, 22 and the uncategorised 23 show but 21 does not.
        prefs.edit().putBoolean("radio", false).putBoolean("events", true).putBoolean("administration", false).commit()
        receiveAll(10)
        prefs.edit().putBoolean("radio", true).putBoolean("events", false).putBoolean("administration", true).commit()
        receiveAll(20)
        // A message without a category counts as administration.
        assertEquals(listOf(11, 20, 22, 23), manager.activeNotifications.map { it.id }.sorted())
        // Only the four shown messages count as unread.
        assertEquals(4, prefs.getInt("unread", 0))
    }
}
