/*
 * Signs a user in against the server, then opens the attendance-scanning screen for Scan Manager
 * accounts or the main screen for everyone else. A successful response stores the token and
 * profile in shared preferences and records the credentials for later offline checks. Any thrown
 * exception instead tries those stored credentials, provided a token from an earlier login is
 * still saved. Errors and loading state reach the caller only through the two callbacks, and
 * loading is cleared on every exit.
 */
package com.welbenex.app

import android.content.Context
import android.content.Intent
import com.welbenex.app.api.ApiClient
import com.welbenex.app.data.local.OfflineAuthStore
import com.welbenex.app.data.repository.MemberRepository
import org.json.JSONObject

internal suspend fun performLogin(
    identifier: String,
    password: String,
    activity: LoginActivity,
    onError: (String) -> Unit,
    setLoading: (Boolean) -> Unit
) {
    try {
        val response = ApiClient.instance.login(
            mapOf(
                "login" to identifier.trim(),
                "password" to password,
                "device_name" to "NTC Android"
            )
        )

        if (response.isSuccessful) {
            val body = response.body()
            val prefs = activity.getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putString("token", body?.token)
                putString("token_type", body?.token_type)
                putString("user_name", body?.user?.name)
                putString("user_email", body?.user?.email)
                putString("user_role", body?.user?.role)
                putString("branch_name", body?.user?.branch?.name)
                putBoolean("staff_logged_out", false)
                apply()
            }
            // Saves the identifier untrimmed, exactly as typed, which is the same form the offline
            // check at the fallback compares against.
            OfflineAuthStore(activity).saveVerifiedLogin(identifier, password)
            // A null role compares as not equal, so such users are sent to the main screen and get
            // the data preload.
            val isScanManager = body?.user?.role.equals("Scan Manager", ignoreCase = true)
            if (!isScanManager) {
                val repo = MemberRepository.getInstance(activity)
                repo.preloadOfflineData()
                repo.schedulePendingSync()
            }
            NotificationRegistration.register(activity)
            val destination = if (isScanManager) NfcAttendanceActivity::class.java else MainActivity::class.java
            activity.startActivity(Intent(activity, destination))
            activity.finish()
        } else {
            val errorMsg = try {
                // An empty, non-JSON or message-less error body makes JSONObject throw, which
                // yields the generic text instead.
                JSONObject(response.errorBody()?.string() ?: "")
                    .getString("message")
            } catch (e: Exception) {
                "Login failed. Please check your credentials."
            }
            onError(errorMsg)
        }
    } catch (e: Exception) {
        // Online login failed: fall back to the credentials verified earlier on this device
        val prefs = activity.getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)
        // Any exception from the try block lands here, including ones raised after the server had
        // already accepted the login.
        val token = prefs.getString("token", null)
        if (!token.isNullOrBlank() && OfflineAuthStore(activity).canLoginOffline(identifier, password)) {
            prefs.edit().putBoolean("staff_logged_out", false).apply()
            // A missing role defaults to an empty string, which routes to the main screen.
            val destination = if (prefs.getString("user_role", "").equals("Scan Manager", ignoreCase = true)) {
                NfcAttendanceActivity::class.java
            } else {
                MainActivity::class.java
            }
            activity.startActivity(Intent(activity, destination).putExtra("offline_login", true))
            activity.finish()
            return
        }
        onError("Offline login is unavailable or the credentials do not match the account verified on this device.")
    } finally {
        setLoading(false)
    }
}
