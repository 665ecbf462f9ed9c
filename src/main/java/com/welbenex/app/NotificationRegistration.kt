/*
 * Keeps a random per-install id in private preferences and reports it to the backend with the
 * Firebase Messaging token and the three category switches. The saved login token is attached as a
 * bearer header when one exists. register chooses the token source, and send makes the call on an
 * IO coroutine.
 */
package com.welbenex.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.NotificationDeviceRequest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NotificationRegistration {
    const val PREFS = "ntc_notifications"

    fun installationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The first call creates a UUID and stores it with apply; later calls return the stored
        // value.
        return prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("installation_id", it).apply()
        }
    }

    fun register(context: Context, providedToken: String? = null) {
        // Exceptions thrown while starting the lookup are swallowed. With no token given, sending
        // waits for Firebase's success listener, so a failed lookup sends nothing.
        runCatching {
            if (providedToken != null) send(context, providedToken)
            else FirebaseMessaging.getInstance().token.addOnSuccessListener { send(context, it) }
        }
    }

    private fun send(context: Context, fcmToken: String) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = app.getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE).getString("token", null)
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                ApiClient.getInstance().registerNotificationDevice(
                    token?.let { "Bearer $it" },
                    NotificationDeviceRequest(
                        installationId(app), fcmToken,
                        radio_notifications = prefs.getBoolean("radio", true),
                        event_notifications = prefs.getBoolean("events", true),
                        administration_notifications = prefs.getBoolean("administration", true)))
            }
        }
    }
}
