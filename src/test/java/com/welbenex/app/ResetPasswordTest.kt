/*
 * Drives the password-reset screen end to end against the stub backend. A mobile identifier leads
 * to a code step on the same screen, and an email identifier leads to a link that opens the screen
 * again. Each test launches ResetPasswordActivity through ActivityScenario, types into Compose
 * fields, and reads the secret the stub issued through StubBackend.resetSecret. assertBackAtSignIn
 * checks that the screen hands over to LoginActivity and that the server now takes only the new
 * password. The reset changes the shared scan manager account, so restorePassword puts the seeded
 * password back after every test.
 */
package com.welbenex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.test.core.app.ActivityScenario
import com.welbenex.app.TestBackend.PASSWORD
import com.welbenex.app.TestBackend.SCAN_MANAGER
import com.welbenex.app.api.ApiClient
import com.welbenex.app.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Password reset (ResetPasswordActivity) against the stub's forgot-password and reset-password. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ResetPasswordTest {
    /**
     * The empty rule starts no activity of its own and finds the Compose content of whatever
     * ActivityScenario launched, so launch must come before any node query.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Waits running the main looper, where the screens' coroutines resume after each call. */
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * The nanoTime suffix makes the new password differ from the seeded one. Without it, the later
     * 401 for PASSWORD would not show that the reset really took effect.
     */
    private val newPassword = "Fresh-${System.nanoTime()}"

    @Before
    fun startBackend() {
        // Points ApiClient at the stub and marks the device online before any screen is launched.
        TestBackend.start()
    }

    /** Other tests sign in with the seeded password: set it back the way a user would. */
    @After
    fun restorePassword() = runBlocking {
        // Asks for a fresh secret first, so teardown does not depend on the step a test stopped
        // at. The !! below makes teardown fail loudly if the stub issued no secret.
        ApiClient.instance.forgotPassword(mapOf("login" to SCAN_MANAGER))
        val code = StubBackend.resetSecret(SCAN_MANAGER)!!
        ApiClient.instance.resetPassword(mapOf("login" to SCAN_MANAGER, "token" to code, "password" to PASSWORD,
            "password_confirmation" to PASSWORD))
        // Makes runBlocking yield Unit rather than the last Response, so JUnit sees a void @After
        // method.
        Unit
    }

    /**
     * The default intent opens an empty form, and the link test passes a VIEW intent instead.
     * onActivity runs before launch returns, so the lateinit is always set by the time it is read.
     */
    private fun launch(intent: Intent = Intent(TestBackend.context, ResetPasswordActivity::class.java)):
        Pair<ActivityScenario<ResetPasswordActivity>, ResetPasswordActivity> {
        lateinit var activity: ResetPasswordActivity
        val scenario = ActivityScenario.launch<ResetPasswordActivity>(intent).onActivity { activity = it }
        return scenario to activity
    }

    /**
     * Requiring a set-text action as well as the label picks the editable field, not a button or
     * heading with the same words.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    private fun waitFor(text: String) =
        waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns only the HTTP status: 200 when the password is accepted, 401 when it is refused.
     */
    private fun signsIn(password: String) =
        runBlocking { ApiClient.instance.login(mapOf("login" to SCAN_MANAGER, "password" to password)) }.code()

    /**
     * The screen finishing is the sign that the reset went through, so waiting on it comes before
     * reading the started intent and the toast.
     */
    private fun assertBackAtSignIn(activity: ResetPasswordActivity) {
        waitUntil { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // CLEAR_TOP must be set, so the sign-in screen comes back over any instance already in the
        // task.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals("Your password has been reset. You can now sign in.", ShadowToast.getTextOfLatestToast())
        assertEquals(200, signsIn(newPassword))
        assertEquals(401, signsIn(PASSWORD))
    }

    @Test
    fun aMobileGetsTheCodeStepAndTheCodeSetsTheNewPassword() {
        // The activity is kept for the final check, and the scenario is not needed.
        val (_, activity) = launch()
        field("Email or mobile number").performTextInput("+266 5800 0002")
        rule.onNodeWithText("Send reset instructions").performClick()
        waitFor("Enter the six-digit code sent to your phone and choose a new password.")

        val code = StubBackend.resetSecret(SCAN_MANAGER)!!
        // Typed with a hyphen after three digits, so the field must accept separators: a secret of
        // 123456 is entered as 123-456.
        field("Verification code").performTextInput(code.take(3) + "-" + code.drop(3))
        field("New password").performTextInput(newPassword)
        // The trailing "!" makes the confirmation differ, so the first submit must be refused
        // before the replacement below corrects it.
        field("Confirm new password").performTextInput("$newPassword!")
        rule.onNodeWithText("Reset password").performClick()
        waitFor("The password confirmation does not match.")

        // Replacing the text, rather than typing more, leaves only the matching password in the
        // confirmation field.
        field("Confirm new password").performTextReplacement(newPassword)
        rule.onNodeWithText("Reset password").performClick()
        assertBackAtSignIn(activity)
    }

    @Test
    fun anEmailGetsTheLinkAndTheLinkSetsTheNewPassword() {
        // The scenario is kept so it can be closed before the link opens the screen a second time.
        val (request, _) = launch()
        field("Email or mobile number").performTextInput("nobody@ntc.example")
        rule.onNodeWithText("Send reset instructions").performClick()
        // An unknown address is refused with the server's message, and the form stays editable for
        // the retry below.
        waitFor("We can't find an account with those details.")

        field("Email or mobile number").performTextReplacement(SCAN_MANAGER)
        rule.onNodeWithText("Send reset instructions").performClick()
        waitFor("Check your email and tap the reset link to continue in the NTC app.")
        // After an email request the button turns into a disabled "Instructions sent", and no code
        // field appears, because the code comes through the link.
        rule.onNodeWithText("Instructions sent").assertIsNotEnabled()
        assertTrue(rule.onAllNodesWithText("Verification code").fetchSemanticsNodes().isEmpty())

        val token = StubBackend.resetSecret(SCAN_MANAGER)!!
        // Closing destroys the first screen, so the link launch below creates a separate activity
        // that can be checked on its own.
        request.close()
        // Uri.encode escapes the address so it survives as one query parameter.
        val link = Uri.parse("https://ntc.example/reset-password?token=$token&email=${Uri.encode(SCAN_MANAGER)}")
        // Opened as the system opens a tapped link, so it reaches the app only through the manifest's filter.
        val (_, fromLink) = launch(Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE))
        // The prompt names the email taken from the link, which shows the screen read the token
        // and email from the intent.
        waitFor("Create a secure password for $SCAN_MANAGER.")
        field("New password").performTextInput(newPassword)
        field("Confirm new password").performTextInput(newPassword)
        rule.onNodeWithText("Reset password").performClick()
        assertBackAtSignIn(fromLink)
    }
}
