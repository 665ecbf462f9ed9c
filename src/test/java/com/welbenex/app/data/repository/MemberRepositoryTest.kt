/*
 * Exercises MemberRepository's offline queue against the stub. Writes made offline or during a
 * network failure are queued, and the unique "sync_pending_actions" work pushes them once the
 * network returns. Results are checked by calling ApiClient directly. setUp gives each test a
 * fresh process, a signed-in admin and its bearer token, then takes the new repository singleton.
 * Records get random mobiles from mobile(), so repeated runs against one stub do not clash.
 * awaitWork polls WorkInfo, sleeping and idling the main looper between checks.
 */
package com.welbenex.app.data.repository

import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.welbenex.app.TestBackend
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.Member
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Offline queue and sync, and the repository rules the people screens rest on. */
@RunWith(RobolectricTestRunner::class)
class MemberRepositoryTest {
    /**
     * A getter, so calls inside withApiAt reach the swapped service and later calls reach the
     * restored one.
     */
    private val api get() = ApiClient.instance
    private lateinit var repo: MemberRepository
    private lateinit var auth: String

    @Before
    fun setUp() {
        TestBackend.freshProcess()
        TestBackend.signIn()
        auth = "Bearer " + prefs().getString("token", null)
        // Taken after freshProcess, so this repository is new and bound to this test's queue
        // database.
        repo = MemberRepository.getInstance(TestBackend.context)
    }

    @Test
    fun offlineWritesQueueAndTheSyncWorkerPushesThemOnceOnline() {
        val member = create("members", "Ora")
        val convert = create("new_converts", "Pule")
        val visitor = create("visitors", "Rorisang")
        val newMobile = mobile()
        TestBackend.network(false)
        runBlocking {
            repo.loadMembers("members")
            // Offline, the create returns Queued instead of a server record.
            assertTrue(repo.createRecord("visitors", mapOf("name" to "Nala", "mobile" to newMobile)) is MemberWriteResult.Queued)
            repo.updateRecord("members", member.id, mapOf("name" to "Ora", "mobile" to member.mobile!!, "residence" to "Mazenod"))
            repo.deleteRecord("new_converts", convert.id)
            repo.convertToMember("visitors", visitor.id, mapOf("dob" to "1990-01-01"))
        }
        // After about two seconds offline, the sync work is still ENQUEUED and all four writes
        // remain in the queue.
        idle(2000)
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        runBlocking { assertEquals(4, repo.pendingActionCount()) }

        TestBackend.network(true)
        // Turning the network back on is enough for the queued work to run to SUCCEEDED, with no
        // explicit sync call.
        awaitWork(WorkInfo.State.SUCCEEDED)
        runBlocking {
            assertEquals("Mazenod", api.getMember(auth, member.id).body()!!.residence)
            assertEquals(404, api.getNewConvert(auth, convert.id).code())
            assertEquals(404, api.getVisitor(auth, visitor.id).code())
            // The converted visitor is now found by its mobile with the dob given to
            // convertToMember.
            assertEquals("1990-01-01", lookup(visitor.mobile!!)!!.record.dob)
            assertEquals("visitor", api.lookupPerson(auth, newMobile).body()!!.match!!.type)
            assertEquals(0, repo.pendingActionCount())
            val summary = repo.syncSummary()
            assertNull(summary.lastError)
            assertTrue(summary.lastSuccessfulAt > 0)
            // Each of the four queued writes counts as one success.
            assertEquals(4, summary.successful)
        }
    }

    /** Chronologically the create would clash with A's number; deletes, then conversions, run first. */
    @Test
    fun syncRunsDeletesThenConversionsThenCreatesAndStopsAtARejectedOne() {
        val shared = mobile()
        val visitor = create("visitors", "Tsepo", shared)
        val holder = create("members", "Amo", shared)
        TestBackend.network(false)
        // Queued in clash order: create, then convert, then delete. Sync runs the delete first,
        // which frees the number, then the conversion, which takes it. Only then does the create
        // hit the clash, so the result is Failed with the server's message and one row left.
        runBlocking {
            repo.createRecord("members", mapOf("name" to "Bokang", "mobile" to shared))
            repo.convertToMember("visitors", visitor.id, emptyMap())
            repo.deleteRecord("members", holder.id)
            assertEquals(SyncResult.Failed("This mobile number is already used by a member."), repo.syncPendingActions())
            assertEquals(404, api.getMember(auth, holder.id).code())
            assertEquals("Tsepo", lookup(shared)!!.record.name)
            assertEquals(1, repo.pendingActionCount())
        }
    }

    @Test
    fun aNetworkErrorQueuesTheWriteAndTheWorkerRetriesUntilTheServerAnswers() {
        val mobile = mobile()
        // The default closed port makes the create's call throw, so the write is queued. The
        // worker's first attempt fails and leaves the work ENQUEUED, with runAttemptCount at 1.
        TestBackend.withApiAt {
            runBlocking { assertTrue(repo.createRecord("visitors", mapOf("name" to "Later", "mobile" to mobile)) is MemberWriteResult.Queued) }
            awaitWork(WorkInfo.State.ENQUEUED) { it.runAttemptCount == 1 }
            // A direct sync in the same state reports Retryable, not Failed, so the row is kept.
            runBlocking { assertTrue(repo.syncPendingActions() is SyncResult.Retryable) }
        }
        // With the real service back, scheduling again lets the work run to SUCCEEDED.
        repo.schedulePendingSync()
        awaitWork(WorkInfo.State.SUCCEEDED)
        runBlocking { assertEquals("Later", lookup(mobile)!!.record.name) }
    }

    /**
     * Rows for records the server lacks never stop the queue: a delete answered 404 is done, an
     * update of a record deleted at headquarters waits for review, and a record created offline
     * takes its later update, deletion or conversion into its own CREATE.
     */
    @Test
    fun rowsForRecordsTheServerLacksNeverBlockTheQueue() {
        val gone = create("visitors", "Gone")
        val edited = create("visitors", "Edited")
        // Three distinct random mobiles for the three offline creates.
        val (kept, dropped, joined) = List(3) { mobile() }
        TestBackend.network(false)
        runBlocking {
            repo.deleteRecord("visitors", gone.id)
            repo.updateRecord("visitors", edited.id, mapOf("name" to "Edited", "mobile" to edited.mobile!!, "residence" to "Roma"))
            listOf(kept, dropped, joined).forEach { repo.createRecord("visitors", mapOf("name" to "Offline", "mobile" to it)) }
            // Offline, the list includes the queued creates, so their local ids can be looked up
            // by mobile.
            val offline = (repo.loadMembers("visitors") as LoadResult.Success).data
            fun id(mobile: String) = offline.single { it.mobile == mobile }.id
            repo.updateRecord("visitors", id(kept), mapOf("residence" to "Morija"))
            repo.deleteRecord("visitors", id(dropped))
            repo.convertToMember("visitors", id(joined), mapOf("dob" to "1990-01-01"))
            // Deleting both records on the server after queuing stands in for removal at
            // headquarters.
            api.deleteVisitor(auth, gone.id)
            api.deleteVisitor(auth, edited.id)

            // Only the update to the removed record conflicts. The delete answered 404 counts as
            // done, and the three offline-created records sync through their creates.
            assertEquals(SyncResult.Conflicts(1), repo.syncPendingActions())
            assertEquals("Morija", lookup(kept)!!.record.residence)
            assertNull(lookup(dropped))
            assertEquals("member" to "1990-01-01", lookup(joined)!!.let { it.type to it.record.dob })
            val conflict = repo.syncConflicts().single()
            // The conflict row targets the removed record, and server is null because the record
            // no longer exists there.
            assertEquals(edited.id to null, conflict.action.targetId to conflict.server)
            assertEquals(1, repo.pendingActionCount())
        }
    }

    @Test
    fun withoutAValidSessionTheWorkerRetriesAndARejectedWriteFailsIt() {
        val token = prefs().getString("token", null)
        // With no token, the worker cannot authenticate, so it retries and records the sign-in
        // message.
        prefs().edit().remove("token").commit()
        runBlocking { assertTrue(repo.createRecord("new_converts", mapOf("name" to "Nameless")) is MemberWriteResult.Queued) }
        awaitWork(WorkInfo.State.ENQUEUED) { it.runAttemptCount == 1 }
        runBlocking { assertEquals("Sign in again so pending changes can synchronize.", repo.syncSummary().lastError) }

        prefs().edit().putString("token", "expired").commit()
        // An expired token is refused by the server, which sync reports as MissingAuth.
        runBlocking { assertEquals(SyncResult.MissingAuth, repo.syncPendingActions()) }

        prefs().edit().putString("token", token).commit()
        repo.schedulePendingSync()
        // With a valid token, the server refuses the create that has no mobile, so the work ends
        // FAILED. The row stays queued and failed is 1.
        awaitWork(WorkInfo.State.FAILED)
        runBlocking {
            val summary = repo.syncSummary()
            assertEquals("The mobile field is required." to 1, summary.lastError to summary.failed)
            assertEquals(1, repo.pendingActionCount())
        }
    }

    @Test
    fun cachedListsShowPendingChangesWhenTheServerFails() {
        val kept = create("visitors", "Mosa")
        val removed = create("visitors", "Nthati")
        TestBackend.network(false)
        runBlocking {
            repo.loadMembers("visitors")
            val offline = "Palesa" + mobile()
            repo.createRecord("visitors", mapOf("name" to offline, "mobile" to mobile()))
            repo.updateRecord("visitors", kept.id, mapOf("name" to "Mosa", "mobile" to kept.mobile!!, "residence" to "Roma"))
            repo.deleteRecord("visitors", removed.id)
            // An expired token makes the server refuse the load, so loadMembers falls back to its
            // cache with the queued changes applied.
            prefs().edit().putString("token", "expired").commit()

            val result = repo.loadMembers("visitors") as LoadResult.Success
            assertTrue(result.fromCache)
            assertEquals("Roma", result.data.single { it.id == kept.id }.residence)
            assertTrue(result.data.none { it.id == removed.id })
            val pending = result.data.single { it.name == offline }
            // Records created offline carry a negative local id, and loadMember accepts it.
            assertTrue(pending.id < 0)
            assertEquals(offline, (repo.loadMember("visitors", pending.id) as LoadResult.Success).data.name)
        }
    }

    @Test
    fun lookupNormalizesMobilesAndPrefersMembers() {
        val number = mobile()
        // Stored as "+266 dddd dddd", yet found online by "266-" plus the plain digits.
        val visitor = create("visitors", "Refiloe", "+266 ${number.take(4)} ${number.drop(4)}")
        val shared = mobile()
        create("visitors", "Seabata", shared)
        create("members", "Seabata", "266$shared")
        runBlocking {
            assertEquals(visitor.id, repo.lookupPerson("266-$number")!!.record.id)
            // Loading both lists fills the cache, so the offline lookups below are answered
            // locally.
            repo.loadMembers("members")
            repo.loadMembers("visitors")
            TestBackend.network(false)
            assertEquals(visitor.id, repo.lookupPerson("+266 (${number.take(2)}) ${number.drop(2)}")!!.record.id)
            // The same number on a visitor and, with a 266 prefix, on a member resolves to the
            // member.
            assertEquals("member", repo.lookupPerson(shared)!!.type)
            assertNull(repo.lookupPerson(mobile()))
        }
    }

    private fun prefs() = TestBackend.context.getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)

    /**
     * "56" plus a number from 100000 to 999999 gives an eight-digit mobile such as 56123456.
     */
    private fun mobile() = "56" + Random.nextInt(100_000, 1_000_000)

    private fun create(kind: String, name: String, mobile: String = mobile()): Member = runBlocking {
        val data = mapOf("name" to name, "mobile" to mobile)
        when (kind) {
            "members" -> api.storeMember(auth, data)
            "visitors" -> api.storeVisitor(auth, data)
            else -> api.storeNewConvert(auth, data)
        }.body()!!
    }

    private suspend fun lookup(mobile: String) = api.lookupPerson(auth, mobile).body()!!.match

    private fun work() = WorkManager.getInstance(TestBackend.context).getWorkInfosForUniqueWork("sync_pending_actions").get().single()

    /**
     * One sleep-and-idle step per 100 ms, so idle(2000) runs 20 steps.
     */
    private fun idle(millis: Long) = repeat((millis / 100).toInt()) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

    private fun awaitWork(state: WorkInfo.State, also: (WorkInfo) -> Boolean = { true }) {
        // Up to 150 polls of about 100 ms each, roughly fifteen seconds, before the test fails
        // with the last WorkInfo.
        repeat(150) { if (work().let { it.state == state && also(it) }) return; idle(100) }
        fail("sync work never reached $state: ${work()}")
    }
}
