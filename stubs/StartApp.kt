/*
 * StartApp: the start command's host, standing in for an Android device. It starts the backend
 * replacement (StubBackend), points ApiClient's "ntc.api.url" setting at it, gives the device a
 * validated network, launches an activity under Robolectric (PublicRadioActivity, the launcher, or
 * the one named by -Dactivity=Name), prints the text the screen shows and saves a screenshot to
 * target/screen-Name.png. Run: mvn -q test -Dtest=StartApp [-Dactivity=LoginActivity]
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
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class StartApp {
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

        val name = System.getProperty("activity")?.ifBlank { null } ?: "PublicRadioActivity"
        val intent = Intent(context, Class.forName("com.welbenex.app.$name"))
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            // Let the screen's network calls come back and settle.
            var shown = ""
            var stableFor = 0
            for (i in 0 until 60) {
                rule.waitForIdle()
                Thread.sleep(100)
                val now = screenText(scenario)
                stableFor = if (now == shown) stableFor + 1 else 0
                shown = now
                if (stableFor >= 10) break
            }
            println("---- $name shows:\n$shown\n----")
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/screen-$name.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${file.absolutePath}")
            }
        }
    }

    private fun screenText(scenario: ActivityScenario<Activity>): String {
        val lines = mutableListOf<String>()
        runCatching {
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { node -> node.config[SemanticsProperties.Text].forEach { lines += it.text } }
        }
        scenario.onActivity { activity -> collectViews(activity.window.decorView, lines) }
        return lines.joinToString("\n")
    }

    private fun collectViews(view: View, lines: MutableList<String>) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) lines += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectViews(view.getChildAt(i), lines)
    }
}
