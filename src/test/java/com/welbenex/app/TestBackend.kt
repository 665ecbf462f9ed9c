/*
 * Shared setup for the app tests. It starts the stub backend and points ApiClient at it, fakes the
 * device's network state through Robolectric shadows, and stores a signed-in session in
 * "ntc_prefs". It also resets the app's singletons and WorkManager between tests, and can
 * temporarily swap the API service for another address. start is the usual first call. signIn
 * calls it itself, and freshProcess belongs before both, so the new repository and database are
 * built after the reset.
 */
package com.welbenex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.NtcApiService
import com.welbenex.app.data.local.PendingActionDatabase
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.stubs.StubBackend
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Test helper: the backend replacement on this machine, the device's network, and a staff session
 * stored the way a sign-in stores it. Seeded staff: admin@ntc.example (Admin) and
 * scanner@ntc.example (Scan Manager), both with the password "password".
 */
object TestBackend {
    const val ADMIN = "admin@ntc.example"
    const val SCAN_MANAGER = "scanner@ntc.example"
    const val PASSWORD = "password"

    /**
     * A getter, since Robolectric gives each test a new application and a saved context would
     * point at an old one.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the stub (once per JVM), points ApiClient at it and puts the device online. */
    fun start(): String {
        val url = StubBackend.start()
        // Setting the ntc.api.url system property is the step that points ApiClient at the stub's
        // address.
        System.setProperty("ntc.api.url", url)
        network(online = true)
        return url
    }

    /** Online gives the active network INTERNET and VALIDATED; offline takes both away. */
    fun network(online: Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // A new capabilities object starts empty, so the offline case simply adds nothing.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Replaces the capabilities of the current active network, so the app sees the change
        // without a network switch.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Signs in through the API and stores the session in "ntc_prefs" as the sign-in screen does. */
    fun signIn(login: String = ADMIN, password: String = PASSWORD) {
        start()
        // The !! stops the helper at once if the login is refused, instead of storing an empty
        // session.
        val body = runBlocking { ApiClient.instance.login(mapOf("login" to login, "password" to password)) }.body()!!
        // commit writes synchronously, so the session is in place before any screen reads it.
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

    /**
     * Robolectric gives each test a new application but keeps the app's singletons, and it runs no
     * manifest providers, so WorkManager's startup initializer never runs: give each test a fresh
     * WorkManager, repository and queue database, as a process start would. Without runWorkers, work
     * is enqueued but never runs (so what a screen does itself can be told from what SyncWorker does).
     */
    fun freshProcess(runWorkers: Boolean = true) {
        // Reflection nulls the private static holders MemberRepository.instance and
        // PendingActionDatabase.INSTANCE, so the next getInstance builds new ones for this test's
        // context.
        for ((owner, field) in listOf(MemberRepository::class.java to "instance", PendingActionDatabase::class.java to "INSTANCE")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Cancels work left from the previous test and blocks until that is done. The safe calls
        // cover the case where no WorkManager exists yet.
        WorkManagerImpl.getInstance()?.cancelAllWork()?.result?.get()
        // This executor drops every task, so work is accepted but never executes.
        val never = Executor { }
        val configuration = Configuration.Builder().apply {
            if (!runWorkers) setExecutor(never).setWorkerCoroutineContext(never.asCoroutineDispatcher())
        }.build()
        // setDelegate makes WorkManager.getInstance return this new instance for the rest of the
        // test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration))
    }

    /**
     * While block runs, the app's one ApiClient service talks to url instead (by default a closed
     * port, which is what "no connection" looks like to the app: every call throws).
     */
    fun <T> withApiAt(url: String = "http://127.0.0.1:1/api/", block: () -> T): T {
        // Reading instance forces the lazy to initialize, so _value holds the real service rather
        // than the uninitialized marker before it is saved.
        ApiClient.instance
        // Kotlin's by lazy stores its delegate in instance$delegate, and the getter returns the
        // delegate's _value, so overwriting that field swaps the service every caller gets.
        val lazy = ApiClient::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
        val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        val original = value.get(lazy)
        value.set(lazy, Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).build()
            .create(NtcApiService::class.java))
        try {
            return block()
        } finally {
            // Restoring in finally puts the original service back even when block throws.
            value.set(lazy, original)
        }
    }
}
