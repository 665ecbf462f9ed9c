/*
 * Exercises MainActivity's dashboard, people lists, add-person forms, record detail and sync
 * review screens under Robolectric, after TestBackend.freshProcess() and signIn() before every
 * test. Each test seeds its own people through the API with person(), whose random name suffix and
 * mobile keep runs from colliding, then drives the UI with small helpers that wait for text,
 * toasts or metric cards. Results are confirmed both on screen and by calling the API with the
 * saved bearer token. setToken swaps the stored token to force authentication failures and the
 * fallback to saved records. The tall screen qualifier lets more of each list compose at once.
 */
package com.welbenex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.Member
import com.welbenex.app.data.repository.MemberRepository
import java.text.DateFormat
import java.util.Date
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The dashboard, people lists, add person, person detail and sync reviews in MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PeopleScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val api get() = ApiClient.instance
    /**
     * The token saved by signIn, kept so tests can restore it after writing an expired one.
     */
    private lateinit var token: String
    private val auth get() = "Bearer $token"

    @Before
    fun setUp() {
        TestBackend.freshProcess()
        TestBackend.signIn()
        // Sign-in leaves the bearer token in the ntc_prefs store; the test's own API calls reuse
        // it through auth.
        token = prefs().getString("token", null)!!
    }

    @Test
    fun dashboardShowsTheBranchMetricsAndOpensARecentMember() {
        val member = person("members", "Dineo")
        launch {
            waitFor(member.name!!)
            // Metrics are read from the API once the screen has loaded, so the numbers compared
            // are the ones the screen should show.
            val metrics = runBlocking { api.getDashboard(auth).body()!!.metrics }
            rule.onNodeWithText("Maseru Central").assertExists()
            // A bare number is ambiguous, so each metric is matched together with a sibling label.
            rule.onNode(hasText("${metrics.members}") and hasAnySibling(hasText("Members"))).assertExists()
            rule.onNode(hasText("${metrics.new_members_this_month}") and hasAnySibling(hasText("New members"))).assertExists()
            rule.onNodeWithText(member.name!!).performClick()
            waitFor("Update Record")
            rule.onNodeWithText("Details").assertExists()
            // The detail form shows the member's mobile, proving the tapped row opened that
            // record.
            field("Mobile").assertTextContains(member.mobile!!)
        }
    }

    @Test
    fun dashboardShowsAnErrorCardWithRetryThenFallsBackToItsCachedCopy() {
        // An expired token makes the first dashboard load fail, and the server's message appears
        // in the error card.
        setToken("expired")
        launch {
            waitFor("Dashboard unavailable")
            rule.onNodeWithText("Unauthenticated.").assertExists()
            setToken(token)
            click("Retry")
            waitFor("Maseru Central")
            // The token is expired again after a successful load; leaving and returning to
            // Overview reloads, fails, and shows the copy saved from the earlier success.
            setToken("expired")
            click("Flock")
            click("Overview")
            waitFor("Offline: showing saved records")
            rule.onNodeWithText("Maseru Central").assertExists()
        }
    }

    @Test
    fun peopleListsCountSearchByNameOrPhoneAndKeepACachedCopy() {
        val visitor = person("visitors", "Lerato")
        val convert = person("new_converts", "Mpho")
        launch {
            open("Visitors")
            // The header count is the list total the API reports.
            val visitors = runBlocking { api.getVisitors(auth).body()!!.total }
            waitFor("$visitors visitors")
            // Search matches the lowercased name as well as the mobile, and each narrows the list
            // to one row out of the same total.
            for (query in listOf(visitor.name!!.lowercase(), visitor.mobile!!)) {
                find(query, visitor.name!!)
                rule.onNodeWithText("1 of $visitors visitors").assertExists()
            }
            // performTextReplacement clears the field first, so this query replaces the previous
            // one.
            rule.onNode(hasSetTextAction()).performTextReplacement("nobody by this name")
            waitFor("No records match your search")

            open("New Converts")
            waitFor("${runBlocking { api.getNewConverts(auth).body()!!.total }} new converts")
            find(convert.name!!)

            // With the token expired, reopening Visitors falls back to the saved list, which still
            // holds the seeded visitor.
            setToken("expired")
            open("Visitors")
            waitFor("Offline: showing saved records")
            find(visitor.name!!)
        }
    }

    @Test
    fun addingAVisitorNeedsANameAndMobileThenSavesIt() {
        val name = "Neo" + tag()
        val mobile = mobile()
        launch {
            open("Visitors")
            rule.onNode(addButton).performClick()
            waitFor("Register a Visitor")
            // Mobile alone is refused with a toast and the form stays open until a name is filled
            // in.
            field("Mobile").performTextInput(mobile)
            click("Save")
            waitToast("Name and Mobile required")
            field("First Name").performTextInput(name)
            click("Save")
            waitToast("Record saved successfully")
            find(name)
            // A successful save closes the form.
            rule.onNodeWithText("Register a Visitor").assertDoesNotExist()
            // The server lookup by mobile finds the record typed as a visitor with the entered
            // name.
            runBlocking { assertEquals("visitor" to name, lookup(mobile)!!.let { it.type to it.record.name }) }
        }
    }

    @Test
    fun addingAMemberConvertsAVisitorWithThatNumberAndRefusesAMembersNumber() {
        val visitor = person("visitors", "Thato")
        val member = person("members", "Kamohelo")
        launch {
            click("Flock")
            // Two passes on the same form: the visitor's number with a country prefix and space
            // still matches the visitor, who is converted; a member's number is refused on save.
            for ((mobile, found) in listOf("+266 ${visitor.mobile}" to "Visitor", member.mobile!! to "Member")) {
                rule.onNode(addButton).performClick()
                waitFor("Register a Member")
                field("First Name").performTextInput("Twin")
                field("Mobile").performTextInput(mobile)
                waitFor("This number is already registered")
                rule.onNodeWithText(found).assertExists()
                if (found == "Visitor") {
                    click("Convert")
                    waitToast("Converted to member successfully.")
                } else {
                    click("Save")
                    waitToast("This phone number already belongs to a member.")
                }
            }
            // The refused save leaves the form open.
            rule.onNodeWithText("Register a Member").assertExists()
            runBlocking {
                // Converting deletes the visitor record, so it returns 404, and the lookup finds a
                // member named Twin under that mobile, while the member's number still belongs to
                // exactly one member.
                assertEquals(404, api.getVisitor(auth, visitor.id).code())
                assertEquals("member" to "Twin", lookup(visitor.mobile!!)!!.let { it.type to it.record.name })
                assertEquals(1, api.getMembers(auth, search = member.mobile).body()!!.total)
            }
        }
    }

    @Test
    fun addingWhileOfflineQueuesTheNewConvert() {
        val name = "Lebo" + tag()
        val mobile = mobile()
        launch {
            open("New Converts")
            // Cutting the network after the list has loaded sends the save to the local queue
            // instead of the server.
            TestBackend.network(false)
            rule.onNode(addButton).performClick()
            field("First Name").performTextInput(name)
            field("Mobile").performTextInput(mobile)
            click("Save")
            waitToast("Saved offline. It will sync when the device is online.")
            find(name)
            waitFor("1 change waiting to sync")
            // The server has no record with this mobile yet; the change only waits in the queue.
            runBlocking { assertNull(lookup(mobile)) }
        }
    }

    @Test
    fun detailUpdatesAVisitorThenConvertsItToAMemberInTwoSteps() {
        val visitor = person("visitors", "Rethabile")
        launch {
            open("Visitors")
            find(visitor.name!!).performClick()
            waitFor("Convert to Member")
            // Editing and updating first checks the plain update path before conversion.
            field("Residence").performTextReplacement("Ha Abia")
            click("Update Record")
            waitToast("Record updated successfully")
            runBlocking { assertEquals("Ha Abia", api.getVisitor(auth, visitor.id).body()!!.residence) }

            find(visitor.name!!).performClick()
            waitFor("Convert to Member")
            // Conversion takes two steps: a form for extra membership fields, then a confirmation.
            click("Convert to Member")
            waitFor("Complete membership information")
            field("Place of Birth").performTextInput("Leribe")
            click("Review & Convert")
            waitFor("Confirm membership conversion")
            click("Convert")
            waitToast("Converted to member successfully.")
            runBlocking {
                assertEquals(404, api.getVisitor(auth, visitor.id).code())
                val match = lookup(visitor.mobile!!)!!
                // The new member keeps the residence from the earlier update and gains the place
                // of birth typed in the conversion form.
                assertEquals(listOf("member", "Ha Abia", "Leribe"), listOf(match.type, match.record.residence, match.record.place_of_birth))
            }
        }
    }

    @Test
    fun detailKeepsTheFormOnARejectedUpdateAndDeletesTheRecord() {
        val convert = person("new_converts", "Tumelo")
        launch {
            open("New Converts")
            find(convert.name!!).performClick()
            waitFor("Delete Record")
            // A cleared mobile is refused by the server; its message is shown and the detail form
            // stays open.
            field("Mobile").performTextClearance()
            click("Update Record")
            waitToast("The mobile field is required.")
            rule.onNodeWithText("Details").assertExists()
            click("Delete Record")
            waitToast("Record deleted successfully")
            runBlocking { assertEquals(404, api.getNewConvert(auth, convert.id).code()) }
            // Searching for the deleted name shows zero matches out of the new total.
            rule.onNode(hasSetTextAction()).performTextReplacement(convert.name!!)
            waitFor("0 of ${runBlocking { api.getNewConverts(auth).body()!!.total }} new converts")
        }
    }

    @Test
    fun syncReviewsShowCountsRefreshRetryAndResolveConflicts() {
        val kept = person("members", "Karabo")
        val dropped = person("members", "Lintle")
        // The repository is driven directly to build two conflicts before the screen opens.
        val repo = MemberRepository.getInstance(TestBackend.context)
        val queued = mobile()
        // With the network off, the repository updates below are queued locally with residence
        // Local, while the direct API calls set each server copy to HQ, so the queued edits
        // disagree with the server.
        TestBackend.network(false)
        runBlocking {
            repo.loadMembers("members")
            for (m in listOf(kept, dropped)) {
                repo.updateRecord("members", m.id, mapOf("name" to m.name!!, "mobile" to m.mobile!!, "status" to "Active", "residence" to "Local"))
                api.updateMember(auth, m.id, mapOf("residence" to "HQ"))
            }
            // Running the queue against the changed server copies leaves both edits as conflicts,
            // which the review screen then lists.
            repo.recordSyncOutcome(repo.syncPendingActions())
            assertEquals(2, repo.syncSummary().conflicting)
        }
        launch {
            open("Sync Reviews")
            waitFor("Needs review")
            rule.onNodeWithText("Members #${kept.id}").assertExists()
            rule.onNodeWithText("Members #${dropped.id}").assertExists()
            // Each conflict shows its local and its server residence, two of each.
            rule.onAllNodesWithText("Local: Local").assertCountEquals(2)
            rule.onAllNodesWithText("Server: HQ").assertCountEquals(2)
            waitMetric("Pending", 0)
            waitMetric("Errors", 0)

            // A newly queued visitor raises Pending to 1 after Refresh; keeping the local side of
            // the first conflict queues it again, giving 2; keeping the server side of the other
            // clears the conflict list.
            runBlocking { repo.createRecord("visitors", mapOf("name" to "Queued", "mobile" to queued)) }
            click("Refresh")
            waitMetric("Pending", 1)
            rule.onAllNodes(hasText("Keep local") and hasClickAction())[0].performClick()
            waitMetric("Pending", 2)
            click("Keep server")
            waitFor("No conflicts right now")

            // With an expired token the retry fails, shows the sign-in message and counts one
            // error.
            setToken("expired")
            click("Retry sync")
            waitFor("Sign in again so pending changes can synchronize.")
            waitMetric("Errors", 1)
            setToken(token)
            // Taken before the retry, so the recorded last successful sync must fall at or after
            // it.
            val retried = System.currentTimeMillis()
            click("Retry sync")
            waitMetric("Pending", 0)
            waitMetric("Errors", 0)
            val lastSync = runBlocking { repo.syncSummary().lastSuccessfulAt }
            assertTrue(lastSync >= retried)
            // The screen shows that time in the default date-time format beside its label.
            rule.onNode(hasText(DateFormat.getDateTimeInstance().format(Date(lastSync))) and hasAnySibling(hasText("Last successful sync")))
                .assertExists()
        }
        runBlocking {
            // Keep local sent Local for the first member, Keep server left HQ on the second, and
            // the queued visitor reached the server.
            assertEquals("Local", api.getMember(auth, kept.id).body()!!.residence)
            assertEquals("HQ", api.getMember(auth, dropped.id).body()!!.residence)
            assertEquals("Queued", lookup(queued)!!.record.name)
        }
    }

    /** The floating add button: clickable, with no text or description of its own. */
    private val addButton = SemanticsMatcher("add button") { node ->
        node.config.contains(SemanticsActions.OnClick) && listOf(SemanticsProperties.Text, SemanticsProperties.EditableText,
            SemanticsProperties.ContentDescription).none { node.config.contains(it) }
    }

    /**
     * Launches MainActivity and closes it when the block ends, even when an assertion inside
     * fails.
     */
    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    /**
     * Unlike the exact match in the other tests, this waits for any node containing the text.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Compares only the latest toast Robolectric recorded.
     */
    private fun waitToast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Matches the count as a number node beside its label, as on the metric cards.
     */
    private fun waitMetric(label: String, count: Int) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText("$count") and hasAnySibling(hasText(label))).fetchSemanticsNodes().isNotEmpty()
    }

    /** Searches the list shown and waits for the row of name (a long list composes only what fits). */
    private fun find(query: String, name: String = query): SemanticsNodeInteraction {
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        // The row must be clickable and must not be the search field, whose text also holds the
        // query.
        val row = hasText(name) and hasClickAction() and !hasSetTextAction()
        rule.waitUntil(10_000) { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(row)
    }

    /**
     * Requiring a click action keeps a plain label with the same text from being chosen.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    private fun open(screen: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        click(screen)
    }

    /**
     * A text field found by its label text.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun prefs() = TestBackend.context.getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)

    /**
     * commit writes synchronously, so the token is stored before the next step runs.
     */
    private fun setToken(value: String) = prefs().edit().putString("token", value).commit()

    /**
     * A five-digit suffix from 10000 to 99999 to keep seeded names apart.
     */
    private fun tag() = Random.nextInt(10_000, 100_000).toString()

    /**
     * Eight digits: 55 followed by a number from 100000 to 999999, for example 55123456.
     */
    private fun mobile() = "55" + Random.nextInt(100_000, 1_000_000)

    /**
     * Creates a person of the given kind through the API; any kind other than members or visitors
     * creates a new convert.
     */
    private fun person(kind: String, name: String): Member = runBlocking {
        val data = mapOf("name" to name + tag(), "mobile" to mobile())
        when (kind) {
            "members" -> api.storeMember(auth, data)
            "visitors" -> api.storeVisitor(auth, data)
            else -> api.storeNewConvert(auth, data)
        }.body()!!
    }

    /**
     * The lookup match for a mobile, null when nobody has that number.
     */
    private suspend fun lookup(mobile: String) = api.lookupPerson(auth, mobile).body()!!.match
}
