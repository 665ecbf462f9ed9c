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
import com.welbenex.app.api.NtcApiService
import com.welbenex.app.data.local.PendingActionDatabase
import com.welbenex.app.data.repository.MemberRepository
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.net.InetSocketAddress
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher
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
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * While block runs, the app's one ApiClient service talks to url instead (by default a closed
 * port, which is what "no connection" looks like to the app: every call throws).
 */
internal fun <T> withApiAt(url: String = "http://127.0.0.1:1/api/", block: () -> T): T {
    ApiClient.instance
    val lazy = ApiClient::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
    val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
    val original = value.get(lazy)
    value.set(lazy, Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).build()
        .create(NtcApiService::class.java))
    try {
        return block()
    } finally {
        value.set(lazy, original)
    }
}

/**
 * Robolectric gives each test a new application but keeps the app's singletons, and it runs no
 * manifest providers, so WorkManager's startup initializer never runs: give each test a fresh
 * WorkManager, repository and queue database, as a process start would. Without runWorkers, work
 * is enqueued but never runs (so what a screen does itself can be told from what SyncWorker does).
 */
internal fun freshAppState(runWorkers: Boolean = true) {
    val never = Executor { }
    val configuration = Configuration.Builder().apply {
        if (!runWorkers) setExecutor(never).setWorkerCoroutineContext(never.asCoroutineDispatcher())
    }.build()
    WorkManagerImpl.setDelegate(WorkManagerImpl(TestBackend.context, configuration))
    MemberRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    PendingActionDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/** Job 5: staff sign-in (LoginActivity, performLogin, OfflineAuthStore). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SignInTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Waits running the main looper, where the screens' coroutines resume after each call. */
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private val prefs get() = TestBackend.context.getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        freshAppState()
        TestBackend.start()
    }

    private fun launchLogin(): Pair<ActivityScenario<LoginActivity>, LoginActivity> {
        lateinit var activity: LoginActivity
        val scenario = ActivityScenario.launch(LoginActivity::class.java).onActivity { activity = it }
        return scenario to activity
    }

    private fun submit(login: String, password: String) {
        rule.onNodeWithText("Email or mobile number").performTextReplacement(login)
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    private fun waitFor(text: String) =
        waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun nextScreen(activity: LoginActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun signInStoresTheSessionAndOpensTheMainScreen() {
        val (_, login) = launchLogin()
        rule.onNodeWithText("Forgot password?").performClick()
        assertEquals(ResetPasswordActivity::class.java.name, nextScreen(login))

        submit(ADMIN, "not-the-password")
        waitFor("The provided credentials are incorrect.")
        assertFalse(login.isFinishing)

        submit(ADMIN, PASSWORD)
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, nextScreen(login))
        assertEquals("Admin", prefs.getString("user_role", null))
        assertEquals("Maseru Central", prefs.getString("branch_name", null))
        assertFalse(prefs.getBoolean("staff_logged_out", true))
        val token = prefs.getString("token", null)
        assertTrue(runBlocking { ApiClient.instance.getDashboard("Bearer $token") }.isSuccessful)
    }

    @Test
    fun aScanManagerSignedInByMobileGoesToNfcAttendance() {
        val (_, login) = launchLogin()
        submit(" +266 5800 0002 ", PASSWORD)
        waitUntil { login.isFinishing }
        assertEquals(NfcAttendanceActivity::class.java.name, nextScreen(login))
        assertEquals("Scan Manager", prefs.getString("user_role", null))
    }

    @Test
    fun withoutConnectionOnlyCredentialsVerifiedOnThisDeviceSignIn() {
        val (first, online) = launchLogin()
        submit(ADMIN, PASSWORD)
        waitUntil { online.isFinishing }
        assertEquals(MainActivity::class.java.name, nextScreen(online))
        first.close()
        prefs.edit().putBoolean("staff_logged_out", true).commit()

        withApiAt {
            val (_, login) = launchLogin()
            submit(" Admin@NTC.example ", "not-the-password")
            waitFor("Offline login is unavailable or the credentials do not match the account verified on this device.")
            assertFalse(login.isFinishing)

            submit(" Admin@NTC.example ", PASSWORD)
            waitUntil { login.isFinishing }
            val next = shadowOf(login).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component?.className)
            assertTrue(next.getBooleanExtra("offline_login", false))
            assertFalse(prefs.getBoolean("staff_logged_out", true))
        }
    }

    @Test
    fun aRejectionWithoutAJsonMessageShowsTheGenericText() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(401, -1); it.close() }
        server.start()
        try {
            withApiAt("http://127.0.0.1:${server.address.port}/api/") {
                val (_, login) = launchLogin()
                submit(ADMIN, PASSWORD)
                waitFor("Login failed. Please check your credentials.")
                assertFalse(login.isFinishing)
                assertNull(nextScreen(login))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aStoredSessionGoesStraightOnByRoleUnlessLoggedOut() {
        fun open(role: String, loggedOut: Boolean): LoginActivity {
            prefs.edit().putString("token", "stored-token").putString("user_role", role)
                .putBoolean("staff_logged_out", loggedOut).commit()
            return Robolectric.buildActivity(LoginActivity::class.java).create().get()
        }
        val admin = open("Admin", loggedOut = false)
        assertTrue(admin.isFinishing)
        assertEquals(MainActivity::class.java.name, nextScreen(admin))
        assertEquals(NfcAttendanceActivity::class.java.name, nextScreen(open("Scan Manager", loggedOut = false)))
        val loggedOut = open("Admin", loggedOut = true)
        assertFalse(loggedOut.isFinishing)
        assertNull(nextScreen(loggedOut))
    }
}
