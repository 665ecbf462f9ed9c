/*
 * StartApp: the start command's host, standing in for an Android device and its user. It starts the
 * backend replacement (StubBackend), points ApiClient's "ntc.api.url" setting at it, gives the device
 * a validated network and, with -Dlogin=ID (and -Dpassword, by default "password"), signs in on
 * LoginActivity as a user does. It then launches an activity under Robolectric (the one named by
 * -Dactivity=Name, else where sign-in went on to, else PublicRadioActivity, the launcher), waits until
 * the app's requests have come back, prints the text the screen shows and saves a screenshot to
 * target/screen-Name.png. Run: mvn -q test -Dtest=StartApp [-Dlogin=admin@ntc.example] [-Dactivity=Name]
 */
package com.welbenex.app.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welbenex.app.LoginActivity
import com.welbenex.app.api.ApiClient
import java.io.File
import java.lang.reflect.Proxy
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class StartApp {
    // The v2 rule runs the screens' coroutines on the main thread, as a device does; v1's unconfined
    // dispatcher resumed them on OkHttp's and Room's threads, which changed a LazyColumn's items
    // while it was being measured (IndexOutOfBoundsException at launch).
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        System.setProperty("ntc.api.url", StubBackend.start())
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // What the device does at start: the manifest's startup provider initializes WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.welbenex.app.androidx-startup")
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        val name = System.getProperty("activity")?.ifBlank { null }
        var intent = Intent(context, Class.forName("com.welbenex.app.${name ?: "PublicRadioActivity"}"))
        System.getProperty("login")?.ifBlank { null }?.let { login ->
            ActivityScenario.launch(LoginActivity::class.java).use { scenario ->
                // The user's part: type the identifier and the password, then press "Sign in".
                rule.onNode(hasText("Email or mobile number") and hasSetTextAction()).performTextInput(login)
                rule.onNode(hasText("Password") and hasSetTextAction()).performTextInput(System.getProperty("password") ?: "password")
                rule.onNodeWithText("Sign in").performClick()
                val activity = settle(scenario)
                // A refused sign-in stays on LoginActivity with its message; else go where it went on to.
                val next = shadowOf(context).nextStartedActivity ?: return show(activity)
                if (name == null) intent = next
            }
        }
        ActivityScenario.launch<Activity>(intent).use { show(settle(it)) }
    }

    /** The app's HTTP client: the OkHttpClient that Retrofit built behind ApiClient's service. */
    private val http by lazy {
        val handler = Proxy.getInvocationHandler(ApiClient.instance)
        val retrofit = handler.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(handler) as Retrofit
        (retrofit.callFactory() as OkHttpClient).dispatcher()
    }

    /**
     * Waits (at most 30 s) until the app has no request in flight and the screen has kept still for
     * half a second, so every load the activity started has come back and been shown.
     */
    private fun <A : Activity> settle(scenario: ActivityScenario<A>): A {
        lateinit var activity: A
        scenario.onActivity { activity = it }
        var shown = ""
        var stillFor = 0
        for (i in 0 until 300) {
            rule.waitForIdle()
            Thread.sleep(100)
            val now = screenText(activity)
            stillFor = if (now == shown && http.runningCallsCount() == 0) stillFor + 1 else 0
            shown = now
            if (stillFor >= 5) break
        }
        return activity
    }

    private fun show(activity: Activity) {
        val name = activity.javaClass.simpleName
        println("---- $name shows:\n${screenText(activity)}\n----")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun screenText(activity: Activity): String {
        val lines = mutableListOf<String>()
        runCatching {
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { node -> node.config[SemanticsProperties.Text].forEach { lines += it.text } }
        }
        collectViews(activity.window.decorView, lines)
        return lines.joinToString("\n")
    }

    private fun collectViews(view: View, lines: MutableList<String>) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) lines += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectViews(view.getChildAt(i), lines)
    }
}
