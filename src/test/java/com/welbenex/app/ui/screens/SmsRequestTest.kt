/*
 * Drives the SMS request screen inside MainActivity against the stub, and checks the functions
 * normalizedRecipient, smsRequestBody and smsSegments directly. The UI test signs in, opens the
 * screen from the menu, and sets the date range and schedule through platform picker dialogs
 * reached with ShadowDialog. It then finds each request on the server with getSmsRequests through
 * a unique tag written into its message. A closed-port API swap shows how a send fails without a
 * connection while the form stays ready to retry.
 */
package com.welbenex.app.ui.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.startup.InitializationProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.welbenex.app.MainActivity
import com.welbenex.app.TestBackend
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.SmsRequestItem
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class SmsRequestTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Substring matching lets a phrase inside a longer line, such as a status with extra text,
     * count as shown.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Opens the picker from its icon, sets the date and presses OK as a user would.
     * DatePickerDialog months are zero-based, hence the minus one.
     */
    private fun pickDate(icon: String, date: LocalDate) {
        rule.onNodeWithContentDescription(icon).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            onClick(this, DialogInterface.BUTTON_POSITIVE)
        }
        rule.waitForIdle()
    }

    /** The request the server holds whose message carries tag. */
    private fun serverRequest(tag: String): SmsRequestItem {
        // Mode 0 is MODE_PRIVATE. A missing token leaves only "Bearer ", which the server refuses.
        val token = TestBackend.context.getSharedPreferences("ntc_prefs", 0).getString("token", "")
        // single fails if no request or several requests carry the tag, so each tag must be
        // unique.
        return runBlocking { ApiClient.instance.getSmsRequests("Bearer $token") }.body()!!.data.single { tag in it.message }
    }

    @Test
    fun audienceAndSingleRecipientAreQuotedThenQueuedForApproval() {
        TestBackend.signIn()
        // The system creates the app's startup provider (WorkManager) before any activity; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.welbenex.app.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithContentDescription("Menu").performClick()
            rule.onNodeWithText("SMS Requests").performClick()
            waitFor("Service reminder (English)")
            // nanoTime makes the tag unique across runs, so serverRequest finds exactly this
            // request.
            val tag = "ref${System.nanoTime()}"
            val today = LocalDate.now(ZoneId.of("Africa/Maseru"))

            // Only the seeded active member Thabo joined 40 days ago.
            pickDate("Choose From date", today.minusDays(41))
            // With only the From date set, the form shows the both-or-neither rule and blocks
            // continuing.
            rule.onNodeWithText("Choose both dates or clear both dates.").assertExists()
            rule.onNodeWithText("Continue to cost review").assertIsNotEnabled()
            pickDate("Choose To date", today.minusDays(39))
            rule.onNodeWithText("Choose both dates or clear both dates.").assertDoesNotExist()

            rule.onNodeWithText("Service reminder (English)").performClick()
            // The chosen template fits in one part against the limit of five.
            rule.onNodeWithText("1/5 SMS part(s) max").assertExists()
            // The tag is appended inside the template text, so it travels in the message to the
            // server.
            rule.onNodeWithText("join us this Sunday", substring = true).performTextInput(" $tag")
            val tomorrow = today.plusDays(1)
            // The schedule control opens a date picker and then a time picker, and each is read as
            // the latest dialog.
            rule.onNodeWithContentDescription("Choose date and time").performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                updateDate(tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
                onClick(this, DialogInterface.BUTTON_POSITIVE)
            }
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
                updateTime(10, 30)
                onClick(this, DialogInterface.BUTTON_POSITIVE)
            }

            rule.onNodeWithText("Continue to cost review").performClick()
            // One recipient at 0.35 each gives the estimated total of M0.35.
            waitFor("1 recipients · Estimated total M0.35")
            rule.onNodeWithText("Send to HQ for approval").performClick()
            waitFor("SMS request queued for approval.")
            waitFor("Scheduled for $tomorrow 10:30:00")
            rule.onNodeWithText(tag, substring = true).assertExists()
            serverRequest(tag).run {
                assertEquals("pending", status)
                assertEquals("members" to "0.35", audience to estimated_cost)
                assertEquals(listOf(today.minusDays(41).toString(), today.minusDays(39).toString()), listOf(date_from, date_to))
                // The schedule reaches the server as the picked date with 10:30:00.
                assertEquals("$tomorrow 10:30:00", scheduled_for)
                assertTrue("Dear member, join us this Sunday" in message)
            }

            // One recipient: a number with no digits is refused with the server's reason, a local
            // number goes out in international form.
            rule.onNodeWithText("Sending to").performClick()
            rule.onNodeWithText("Individual").performClick()
            rule.onNodeWithText("Recipient mobile number").performTextInput("none")
            rule.onNodeWithText("Message").performTextInput("Hello $tag-2")
            rule.onNodeWithText("Continue to cost review").performClick()
            // A number with no digits is refused with the server's reason, and the form stays for
            // correction.
            waitFor("The recipient mobile field is required.")
            rule.onNodeWithText("Recipient mobile number").performTextReplacement("5812 3456")
            rule.onNodeWithText("Continue to cost review").performClick()
            waitFor("1 recipients · Estimated total M0.35")
            TestBackend.withApiAt {
                rule.onNodeWithText("Send to HQ for approval").performClick()
                // With the closed port the send throws, and the screen reports that internet is
                // needed.
                waitFor("Sending the request needs internet.")
            }
            rule.onNodeWithText("Send to HQ for approval").performClick()
            // The local number 5812 3456 is sent in international form as +26658123456.
            waitFor("To +26658123456")
            serverRequest("$tag-2").run {
                assertEquals("individual" to "+26658123456", audience to recipient_mobile)
                assertNull(date_from)
            }
        }
    }

    @Test
    fun recipientNumbersAndTheRequestBody() {
        // A number starting with + keeps its own code and loses its spaces. "082-123" loses the
        // hyphen, keeps the zero and gets no prefix, and an empty number stays empty.
        assertEquals("+27821234567", normalizedRecipient("+27 82 123 4567"))
        assertEquals("082123", normalizedRecipient("082-123"))
        assertEquals("", normalizedRecipient(""))
        // A single date is never sent, and an individual request carries no date range.
        assertEquals(
            mapOf("audience" to "visitors", "message" to "Hi", "request_id" to "r1"),
            smsRequestBody("visitors", "Hi", "r1", " ", "", "2024-01-01", ""),
        )
        // For an individual request, the local number becomes +26658123456 and the date range is
        // dropped.
        assertEquals(
            mapOf("audience" to "individual", "message" to "Hi", "request_id" to "r1", "recipient_mobile" to "+26658123456"),
            smsRequestBody("individual", "Hi", "r1", "", "58123456", "2024-01-01", "2024-01-31"),
        )
    }

    @Test
    fun smsPartsShownUnderTheMessage() {
        // At 160 characters per single part and 153 per part beyond that, 161 characters need 2
        // parts, 306 = 2 × 153 still fit in 2, and 307 need 3.
        assertEquals(listOf(0, 1, 2, 2, 3), listOf("", "a".repeat(160), "a".repeat(161), "a".repeat(306), "a".repeat(307)).map(::smsSegments))
        // One character outside ASCII makes the whole text Unicode: 70 in one part, 67 per part.
        assertEquals(listOf(1, 2, 3), listOf("š".repeat(70), "š".repeat(71), "a".repeat(160) + "š").map(::smsSegments))
    }
}
