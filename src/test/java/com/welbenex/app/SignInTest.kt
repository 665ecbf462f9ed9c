/*
 * Drives LoginActivity against the stub and checks what a sign-in leaves in the "ntc_prefs" store
 * and which screen opens next. It also checks how sign-in without a connection depends on an
 * earlier online one. Every test starts from freshProcess and start, so app singletons and queued
 * work are reset and the device is online. submit fills the labelled fields and clicks, waitFor
 * idles the main looper until a text shows, and nextScreen reads the intent the activity started.
 * The connection-loss cases swap the API service through TestBackend.withApiAt, which puts the
 * real one back afterwards.
 */
package com.welbenex.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import com.welbenex.app.TestBackend.ADMIN
import com.welbenex.app.TestBackend.PASSWORD
import com.welbenex.app.api.ApiClient
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** Staff sign-in (LoginActivity, performLogin, OfflineAuthStore). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SignInTest {
    /**
     * Attaches to the Compose content of the activity each test launches through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Waits running the main looper, where the screens' coroutines resume after each call. */
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * A getter, so every read sees the values the activity committed since the last check.
     */
    private val prefs get() = TestBackend.context.getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        // Singletons from an earlier test are dropped before the backend starts, so no cached
        // repository or session state carries over.
        TestBackend.freshProcess()
        TestBackend.start()
    }

    private fun launchLogin(): Pair<ActivityScenario<LoginActivity>, LoginActivity> {
        lateinit var activity: LoginActivity
        val scenario = ActivityScenario.launch(LoginActivity::class.java).onActivity { activity = it }
        return scenario to activity
    }

    /**
     * performTextReplacement clears what an earlier submit typed, so the same helper can be called
     * again on one screen.
     */
    private fun submit(login: String, password: String) {
        rule.onNodeWithText("Email or mobile number").performTextReplacement(login)
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    private fun waitFor(text: String) =
        waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Null when nothing was started. Robolectric takes the intent off its queue, so each call
     * returns the next started activity.
     */
    private fun nextScreen(activity: LoginActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun signInStoresTheSessionAndOpensTheMainScreen() {
        val (_, login) = launchLogin()
        // The reset intent is consumed here, so the nextScreen check after a successful sign-in
        // sees MainActivity alone.
        rule.onNodeWithText("Forgot password?").performClick()
        assertEquals(ResetPasswordActivity::class.java.name, nextScreen(login))

        // A wrong password must leave the screen open and show the server's message.
        submit(ADMIN, "not-the-password")
        waitFor("The provided credentials are incorrect.")
        assertFalse(login.isFinishing)

        submit(ADMIN, PASSWORD)
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, nextScreen(login))
        // Role and branch are the stub's seeded values for the admin account.
        assertEquals("Admin", prefs.getString("user_role", null))
        assertEquals("Maseru Central", prefs.getString("branch_name", null))
        // The default of true makes this fail if the key was never written, not just if it is
        // true.
        assertFalse(prefs.getBoolean("staff_logged_out", true))
        val token = prefs.getString("token", null)
        // The stored token must be accepted by an authenticated endpoint, which proves it is the
        // real session.
        assertTrue(runBlocking { ApiClient.instance.getDashboard("Bearer $token") }.isSuccessful)
    }

    @Test
    fun aScanManagerSignedInByMobileGoesToNfcAttendance() {
        val (_, login) = launchLogin()
        // The padded, country-prefixed mobile must still identify the scan manager. That role
        // opens NfcAttendanceActivity instead of MainActivity.
        submit(" +266 5800 0002 ", PASSWORD)
        waitUntil { login.isFinishing }
        assertEquals(NfcAttendanceActivity::class.java.name, nextScreen(login))
        assertEquals("Scan Manager", prefs.getString("user_role", null))
    }

    @Test
    fun withoutConnectionOnlyCredentialsVerifiedOnThisDeviceSignIn() {
        // This online sign-in must succeed first: the offline part below accepts only credentials
        // already verified on this device.
        val (first, online) = launchLogin()
        submit(ADMIN, PASSWORD)
        waitUntil { online.isFinishing }
        assertEquals(MainActivity::class.java.name, nextScreen(online))
        first.close()
        // Marking the session logged out makes the next launch show the form instead of moving
        // straight on.
        prefs.edit().putBoolean("staff_logged_out", true).commit()

        // With the default closed port every API call throws, which the screen treats as no
        // connection.
        TestBackend.withApiAt {
            val (_, login) = launchLogin()
            // The differently cased, padded email still matches the verified account, so the
            // refusal below can only come from the password.
            submit(" Admin@NTC.example ", "not-the-password")
            waitFor("Offline login is unavailable or the credentials do not match the account verified on this device.")
            assertFalse(login.isFinishing)

            submit(" Admin@NTC.example ", PASSWORD)
            waitUntil { login.isFinishing }
            val next = shadowOf(login).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component?.className)
            // The started intent carries offline_login=true, and the logged-out flag is cleared as
            // with an online sign-in.
            assertTrue(next.getBooleanExtra("offline_login", false))
            assertFalse(prefs.getBoolean("staff_logged_out", true))
        }
    }

    @Test
    fun aRejectionWithoutAJsonMessageShowsTheGenericText() {
        // Port 0 lets the system choose a free port. The handler answers 401 with a length of -1,
        // meaning no body, so the client gets no JSON message to show.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(401, -1); it.close() }
        server.start()
        try {
            TestBackend.withApiAt("http://127.0.0.1:${server.address.port}/api/") {
                val (_, login) = launchLogin()
                submit(ADMIN, PASSWORD)
                // With no message in the reply, the screen falls back to its generic text and
                // starts nothing.
                waitFor("Login failed. Please check your credentials.")
                assertFalse(login.isFinishing)
                assertNull(nextScreen(login))
            }
        } finally {
            // Stopped in finally, so the server closes even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun aStoredSessionGoesStraightOnByRoleUnlessLoggedOut() {
        // Writes a stored session, then builds LoginActivity directly with Robolectric. onCreate
        // alone decides whether to move on, without the Compose rule.
        fun open(role: String, loggedOut: Boolean): LoginActivity {
            prefs.edit().putString("token", "stored-token").putString("user_role", role)
                .putBoolean("staff_logged_out", loggedOut).commit()
            return Robolectric.buildActivity(LoginActivity::class.java).create().get()
        }
        val admin = open("Admin", loggedOut = false)
        assertTrue(admin.isFinishing)
        assertEquals(MainActivity::class.java.name, nextScreen(admin))
        // A stored Scan Manager session goes to NFC attendance, just as a fresh sign-in does.
        assertEquals(NfcAttendanceActivity::class.java.name, nextScreen(open("Scan Manager", loggedOut = false)))
        val loggedOut = open("Admin", loggedOut = true)
        // With staff_logged_out set, the stored token is ignored: the screen stays and starts
        // nothing.
        assertFalse(loggedOut.isFinishing)
        assertNull(nextScreen(loggedOut))
    }
}
