/*
 * Handles Firebase Cloud Messaging callbacks. A new token is re-registered through
 * NotificationRegistration. Each data message is filtered by its category switch, counted as
 * unread and shown as a high-priority notification on one shared channel. The message's data
 * fields drive everything: category, announcement_id, title, body and an optional image_url.
 */
package com.welbenex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.URL

class NtcFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) { NotificationRegistration.register(this, token) }

    override fun onMessageReceived(message: RemoteMessage) {
        // A missing category is treated as administration, and so is any unrecognised category.
        val category = message.data["category"] ?: "administration"
        val prefs = getSharedPreferences(NotificationRegistration.PREFS, Context.MODE_PRIVATE)
        // Switches default to on, so a message is dropped only when its category was turned off.
        if (!when (category) {
            "radio" -> prefs.getBoolean("radio", true)
            "events" -> prefs.getBoolean("events", true)
            else -> prefs.getBoolean("administration", true)
        }) return

        val manager = getSystemService(NotificationManager::class.java)
        // Channels exist only from Android O; repeating the call with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL,"Church announcements",
                NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Radio, church event and administrative announcements"
            manager.createNotificationChannel(channel)
        }
        // The count grows with each shown notification and becomes the badge number through
        // setNumber.
        val unread = prefs.getInt("unread", 0) + 1
        prefs.edit().putInt("unread", unread).apply()
        // A missing or non-numeric announcement id falls back to the current time truncated to
        // Int, while the tap extra gets 0.
        val notificationId = message.data["announcement_id"]?.toIntOrNull() ?: System.currentTimeMillis().toInt()
        val tapIntent = Intent(this, AppNotificationsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("announcement_id", message.data["announcement_id"]?.toIntOrNull() ?: 0)
            .putExtra("open_action", true)
        // The notification id is the request code, so each notification keeps its own extras.
        val tapPendingIntent = PendingIntent.getActivity(
            this, notificationId, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = message.data["title"].orEmpty()
        val body = message.data["body"].orEmpty()
        val senderName = when (category) {
            "radio" -> "Voice of God FM"
            else -> "NTC"
        }
        // With a blank title the collapsed text shows the body. The expanded text joins only
        // non-blank parts, so title "Mass" and body "at 9" give two lines.
        val contentText = title.ifBlank { body }
        val expandedBody = listOf(title, body).filter { it.isNotBlank() }.joinToString("\n")
        // The image is fetched synchronously with 5-second connect and read timeouts. Any error or
        // undecodable data yields null, and the notification falls back to the big-text style.
        val image = message.data["image_url"]?.takeIf(String::isNotBlank)
            ?.let { runCatching {
                URL(it).openConnection().apply { connectTimeout = 5000; readTimeout = 5000 }
                    .getInputStream().use(BitmapFactory::decodeStream)
            }.getOrNull() }
        val style = if (image != null)
            NotificationCompat.BigPictureStyle()
                .bigPicture(image)
                .setBigContentTitle(senderName)
                .setSummaryText(expandedBody)
        else
            NotificationCompat.BigTextStyle()
                .setBigContentTitle(senderName)
                .bigText(expandedBody)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(senderName)
            .setSubText(when (category) { "radio" -> "Radio"; "events" -> "Church event"; else -> "Administration" })
            .setContentText(contentText.ifBlank { body })
            .setStyle(style)
            .setContentIntent(tapPendingIntent)
            .setAutoCancel(true).setNumber(unread)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH).build()
        manager.notify(notificationId, notification)
    }
    companion object { const val CHANNEL = "ntc_announcements" }
}
