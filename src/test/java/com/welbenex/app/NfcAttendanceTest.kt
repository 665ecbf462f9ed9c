/*
 * Robolectric tests for NfcAttendanceActivity against the server TestBackend provides, signed in
 * as a scan manager. Members are created through ApiClient. A card tap is faked by building a Tag
 * reflectively and handing it to onTagDiscovered, and each outcome is awaited as text in the
 * Compose tree. The first test reads the check-in count before tapping, so the later rise can be
 * tied to its own tap.
 */
package com.welbenex.app

import android.nfc.Tag
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.Member
import com.welbenex.app.api.NfcCardRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class NfcAttendanceTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Builds the Bearer header from the saved token, so direct API calls act as the scanning user.
     */
    private fun auth() = "Bearer " + TestBackend.context.getSharedPreferences("ntc_prefs", 0).getString("token", "")

    /**
     * Uses a substring match, so a status word inside a longer line counts; waits up to 20
     * seconds.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** A member of our own, with a unique name and mobile. */
    private fun newMember(): Member {
        // The last seven digits of nanoTime keep both the name and the mobile (a 5 plus those
        // digits) unique.
        val n = System.nanoTime().toString().takeLast(7)
        val data = mapOf("name" to "Nfc$n", "surname" to "Tester", "mobile" to "5$n", "status" to "Active")
        return runBlocking { ApiClient.instance.storeMember(auth(), data) }.body()!!
    }

    /** A card as the reader hands it over, through the hidden Tag.createMockTag. */
    private fun card(uid: ByteArray): Tag {
        val mock = Tag::class.java.methods.first { it.name == "createMockTag" }
        // The arguments are cut to the method's parameter count, so one call fits a three- or
        // four-parameter signature.
        val args = listOf(uid, intArrayOf(), arrayOf<Bundle>(), 0L).take(mock.parameterCount)
        return mock.invoke(null, *args.toTypedArray()) as Tag
    }

    /**
     * Takes seven bytes of nanoTime, lowest byte first, giving a fresh card id on each call.
     */
    private fun uid() = System.nanoTime().let { n -> ByteArray(7) { (n shr (8 * it)).toByte() } }

    /**
     * Writes two upper-case hex digits per byte; for example, bytes 0x0A and 0xFF give "0AFF", the
     * form sent to linkNfcCard.
     */
    private fun hex(uid: ByteArray) = uid.joinToString("") { "%02X".format(it) }

    private fun tap(scenario: ActivityScenario<NfcAttendanceActivity>, uid: ByteArray) {
        // onActivity calls the activity's tag callback on the main thread.
        scenario.onActivity { it.onTagDiscovered(card(uid)) }
    }

    /** The count under "Recent Check-ins", once the summary has chosen a service. */
    private fun checkins(): Int? = rule.onAllNodesWithText("for selected service", substring = true).fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.Text] }.firstOrNull { "selected service" in it.text }?.text?.substringBefore(" ")?.toInt()

    private fun pick(member: Member) {
        rule.onNodeWithText("Assign New Member Card").performClick()
        rule.onNodeWithText("Find member").performTextInput(member.name!!)
        // The search field also holds the name, so the result row is the matching node without a
        // set-text action.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(member.name!!) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(member.name!!) and !hasSetTextAction()).performClick()
        // The prompt confirms that the screen is now waiting for a card to assign.
        rule.onNodeWithText("Now tap the member’s card").assertExists()
    }

    @Test
    fun cardAssignedToASearchedMemberThenRecordsAttendance() {
        TestBackend.signIn(TestBackend.SCAN_MANAGER)
        val member = newMember()
        val uid = uid()
        ActivityScenario.launch(NfcAttendanceActivity::class.java).use { scenario ->
            waitFor("Morning Service")
            rule.onNodeWithText("Evening Service").assertExists()
            rule.waitUntil(30_000) { checkins() != null }
            // The later check expects exactly one more check-in than this count.
            val before = checkins()!!

            pick(member)
            // In assign mode, the first tap links the card to the picked member instead of
            // checking in.
            tap(scenario, uid)
            waitFor("CARD LINKED")
            rule.onNodeWithText("Scan Next Card").performClick()

            // The same card, now linked, records attendance.
            tap(scenario, uid)
            waitFor("ATTENDANCE RECORDED")
            rule.onNodeWithText("Welcome ${member.name}, attendance recorded.").assertExists()
            rule.onNodeWithText("Scan Next Card").performClick()
            rule.waitUntil(30_000) { checkins() == before + 1 }
            rule.onNodeWithContentDescription("Recent check-in ${member.name}").assertExists()
        }
    }

    @Test
    fun secondTapUnknownCardAndCardOfAnotherMember() {
        TestBackend.signIn(TestBackend.SCAN_MANAGER)
        val owner = newMember()
        val other = newMember()
        val uid = uid()
        // The card is linked through the API, so the first tap below records attendance directly.
        assertTrue(runBlocking { ApiClient.instance.linkNfcCard(auth(), NfcCardRequest(owner.id, hex(uid))) }.isSuccessful)
        ActivityScenario.launch(NfcAttendanceActivity::class.java).use { scenario ->
            rule.waitUntil(30_000) { checkins() != null }
            tap(scenario, uid)
            waitFor("ATTENDANCE RECORDED")
            rule.onNodeWithText("Scan Next Card").performClick()
            // A second tap for the same service is refused as already recorded.
            tap(scenario, uid)
            waitFor("ALREADY RECORDED")
            rule.onNodeWithText("${owner.name} was already checked in.").assertExists()
            rule.onNodeWithText("Scan Next Card").performClick()

            // An unknown card (422) only says so; no confirmation screen replaces the list.
            tap(scenario, uid())
            waitFor("Unknown card. Search and assign it to a member.")
            rule.onNodeWithText("Check In Members").assertExists()

            // Linking the owner's card to someone else is refused (409) with the server's reason.
            pick(other)
            // Taps the owner's card while assigning it to the other member.
            tap(scenario, uid)
            waitFor("LINK FAILED")
            rule.onNodeWithText("This card is already linked to another member.").assertExists()
        }
    }
}
