package com.welbenex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.welbenex.app.api.ApiClient
import com.welbenex.app.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Test helper: the backend replacement on this machine, the device's network, and a staff session
 * stored the way a sign-in stores it. Seeded staff: admin@ntc.example (Admin) and
 * scanner@ntc.example (Scan Manager), both with the password "password".
 */
object TestBackend {
    const val ADMIN = "admin@ntc.example"
    const val SCAN_MANAGER = "scanner@ntc.example"
    const val PASSWORD = "password"

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the stub (once per JVM), points ApiClient at it and puts the device online. */
    fun start(): String {
        val url = StubBackend.start()
        System.setProperty("ntc.api.url", url)
        network(online = true)
        return url
    }

    /** Online gives the active network INTERNET and VALIDATED; offline takes both away. */
    fun network(online: Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Signs in through the API and stores the session in "ntc_prefs" as the sign-in screen does. */
    fun signIn(login: String = ADMIN, password: String = PASSWORD) {
        start()
        val body = runBlocking { ApiClient.instance.login(mapOf("login" to login, "password" to password)) }.body()!!
        context.getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE).edit()
            .putString("token", body.token)
            .putString("token_type", body.token_type)
            .putString("user_name", body.user.name)
            .putString("user_email", body.user.email)
            .putString("user_role", body.user.role)
            .putString("branch_name", body.user.branch?.name)
            .putBoolean("staff_logged_out", false)
            .commit()
    }
}
