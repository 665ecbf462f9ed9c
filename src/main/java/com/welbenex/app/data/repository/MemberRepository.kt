/*
 * Keeps members, visitors and new converts usable online and offline. Reads go to the API and fall
 * back to JSON caches in one SharedPreferences file, with queued writes laid over the results.
 * Writes go to the API when a token and internet are present. Otherwise, or on an IOException,
 * they become PendingAction rows in a local database, and a unique WorkManager job is scheduled.
 * syncPendingActions drains that queue in a fixed order, sets conflicting rows aside for review
 * and refreshes the caches; recordSyncOutcome stores its result for syncSummary. A record created
 * offline carries the negative of its queue row id until it syncs.
 */
package com.welbenex.app.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.edit
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.DashboardResponse
import com.welbenex.app.api.Member
import com.welbenex.app.api.MemberCategory
import com.welbenex.app.api.MessageResponse
import com.welbenex.app.api.PersonMatch
import com.welbenex.app.api.SyncOperation
import com.welbenex.app.api.SyncPullResponse
import com.welbenex.app.api.SyncPushRequest
import com.welbenex.app.data.local.PendingAction
import com.welbenex.app.data.local.PendingActionDatabase
import com.welbenex.app.worker.SyncWorker
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import retrofit2.Response

/**
 * Only getInstance builds this, and it passes the application context, so the repository never
 * holds on to an Activity.
 */
class MemberRepository private constructor(
    private val appContext: Context,
) {
    /**
     * Every queued write, pending count and conflict in this class is read from or written through
     * this DAO.
     */
    private val pendingActionDao = PendingActionDatabase.getInstance(appContext).pendingActionDao()
    /**
     * One preferences file holds the auth token, the record, dashboard and category caches, and
     * the sync status keys.
     */
    private val sharedPreferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * A null targetId means queueAction never looks for a pending offline create, and the online
     * path calls the store endpoint for the type.
     */
    suspend fun createRecord(type: String, data: Map<String, String>): MemberWriteResult =
        submitRecord(type = type, action = "CREATE", targetId = null, data = data)

    /**
     * The cached copy's updated_at is stored with the queued row and sent as the base version of
     * the push operation; it is null when the record is not cached.
     */
    suspend fun updateRecord(type: String, id: Int, data: Map<String, String>): MemberWriteResult =
        submitRecord(
            type = type,
            action = "UPDATE",
            targetId = id,
            data = data,
            baseUpdatedAt = cachedMember(type, id)?.updated_at,
        )

    suspend fun deleteRecord(type: String, id: Int): MemberWriteResult =
        submitDelete(type = type, id = id)

    suspend fun pendingActionCount(): Int = pendingActionDao.getCount()

    /**
     * Rows with conflictServerJson set are left out of the pending figure and counted separately
     * through getConflicts.
     */
    suspend fun syncSummary(): SyncSummary {
        val pending = pendingActionDao.getAllPending()
        val lastError = sharedPreferences.getString(SYNC_LAST_ERROR, null)
        // Arguments are positional: rows awaiting sync, total synced, 1 if an error is stored (else 0),
        // rows in conflict, last success in epoch milliseconds (0 if none), and the error text.
        return SyncSummary(
            pending.count { it.conflictServerJson == null },
            sharedPreferences.getInt(SYNC_SUCCESS_COUNT, 0),
            if (lastError.isNullOrBlank()) 0 else 1,
            pendingActionDao.getConflicts().size,
            sharedPreferences.getLong(SYNC_LAST_SUCCESS, 0L),
            lastError,
        )
    }

    /**
     * Success and NoPending both stamp the success time and clear the error; Conflicts only clears
     * the error, and the error cases leave the last success time as it was.
     */
    fun recordSyncOutcome(result: SyncResult) {
        sharedPreferences.edit {
            when (result) {
                is SyncResult.Success -> {
                    putLong(SYNC_LAST_SUCCESS, System.currentTimeMillis())
                    remove(SYNC_LAST_ERROR)
                    // The running total only grows: with 5 stored, Success(3) writes 8, and
                    // Success(0) skips the write.
                    if (result.syncedCount > 0) {
                        putInt(
                            SYNC_SUCCESS_COUNT,
                            sharedPreferences.getInt(SYNC_SUCCESS_COUNT, 0) + result.syncedCount,
                        )
                    }
                }
                SyncResult.NoPending -> {
                    putLong(SYNC_LAST_SUCCESS, System.currentTimeMillis())
                    remove(SYNC_LAST_ERROR)
                }
                SyncResult.MissingAuth -> putString(
                    SYNC_LAST_ERROR,
                    "Sign in again so pending changes can synchronize.",
                )
                is SyncResult.Retryable -> putString(SYNC_LAST_ERROR, result.message)
                is SyncResult.Failed -> putString(SYNC_LAST_ERROR, result.message)
                is SyncResult.Conflicts -> remove(SYNC_LAST_ERROR)
            }
        }
    }

    /**
     * Pushes the queued writes straight away when the device is online and something is pending,
     * and records the outcome the way SyncWorker does. Otherwise nothing happens.
     */
    suspend fun processPendingActionsIfOnline() {
        // Checks connectivity first, so nothing is read from the queue while offline.
        if (!isOnline() || pendingActionDao.getAllPending().isEmpty()) return
        recordSyncOutcome(syncPendingActions())
    }

    suspend fun syncPendingActions(): SyncResult {
        val pendingActions = pendingActionDao.getAllPending()
        if (pendingActions.isEmpty()) {
            return SyncResult.NoPending
        }

        // Without a token nothing is sent and every row stays queued.
        val authHeader = authHeader() ?: return SyncResult.MissingAuth
        var completed = 0
        var conflicts = 0

        // The order is fixed: all deletes, then all conversions, then batched creates and updates.
        // A non-success response returns at once. Rows removed before that point stay removed, and
        // every later row stays queued for the next run. A delete answered 404 has nothing left to
        // delete, so it completes.
        try {
            // A delete row with a null targetId is skipped and so stays queued.
            pendingActions
                .filter { it.action == "DELETE" }
                .forEach { action ->
                    val targetId = action.targetId ?: return@forEach
                    val response = executeDeleteRequest(
                        type = action.type,
                        id = targetId,
                        authHeader = authHeader,
                    )
                    if (!response.isSuccessful && response.code() != 404) {
                        return failureResult(response, action)
                    }
                    pendingActionDao.delete(action)
                    completed++
                }

            pendingActions
                .filter { it.action == "CONVERT" }
                .forEach { action ->
                    val targetId = action.targetId ?: return@forEach
                    val payload = payloadJsonToMap(action.payloadJson)
                    // Type "visitors" goes to convertVisitor; every other type is sent to
                    // convertNewConvert.
                    val response = when (action.type) {
                        "visitors" -> ApiClient.getInstance().convertVisitor(
                            authHeader,
                            targetId,
                            payload,
                        )
                        else -> ApiClient.getInstance().convertNewConvert(
                            authHeader,
                            targetId,
                            payload,
                        )
                    }
                    if (!response.isSuccessful) {
                        return failureResult(response, action)
                    }
                    pendingActionDao.delete(action)
                    completed++
                }

            // Creates and updates are pushed in batches; the server reports a status per operation id.
            pendingActions
                .filter { (it.action == "CREATE" || it.action == "UPDATE") && it.conflictServerJson == null }
                .chunked(200)
                .forEach { batch ->
                    val actionsByOperationId = batch.associateBy(::operationId)
                    val response = ApiClient.getInstance().pushSync(
                        authHeader,
                        SyncPushRequest(
                            batch.map { action ->
                                val payload = payloadJsonToMap(action.payloadJson).toMutableMap()
                                // Only updates carry the server id in the payload; a create has no
                                // server record yet.
                                if (action.action == "UPDATE") action.targetId?.let { payload["id"] = it.toString() }
                                // Any type other than members or visitors is pushed as
                                // new_convert.
                                val entityType = when (action.type) {
                                    "members" -> "member"
                                    "visitors" -> "visitor"
                                    else -> "new_convert"
                                }
                                SyncOperation(
                                    operationId(action),
                                    entityType,
                                    action.action.lowercase(),
                                    payload,
                                    action.baseUpdatedAt,
                                )
                            },
                        ),
                    )
                    // A failed batch ends the run; rows deleted in earlier batches stay deleted
                    // and later batches are not sent.
                    if (!response.isSuccessful) return failureResult(response, null)
                    // Results with an unknown operation id are ignored, and rows with no result
                    // stay queued as they were.
                    response.body()?.results.orEmpty().forEach { result ->
                        val action = actionsByOperationId[result.operation_id] ?: return@forEach
                        when (result.status) {
                            // An update of a record the server no longer has is kept for review
                            // like a conflict, with no server record beside it.
                            "conflict", "not_found" -> {
                                // Gson writes a null server_record as the text "null", so a
                                // not_found row still has a non-null conflictServerJson and counts
                                // as a conflict.
                                pendingActionDao.update(action.copy(conflictServerJson = gson.toJson(result.server_record)))
                                conflicts++
                            }
                            "already_applied", "updated", "created", "duplicate" -> {
                                // Each of these statuses means the server already holds the
                                // change, so the row is removed.
                                pendingActionDao.delete(action)
                                completed++
                            }
                            "validation_error" -> return SyncResult.Failed(result.message ?: "Sync failed: ${result.status}")
                            else -> return SyncResult.Retryable("Unknown sync result: ${result.status}")
                        }
                    }
                }
            // Runs only after every push succeeded; refreshPeopleCache swallows its own failures.
            refreshPeopleCache(authHeader)
        } catch (exception: IOException) {
            // Only network-level errors become Retryable here; other exceptions reach the caller.
            return SyncResult.Retryable(exception.message ?: "Network unavailable")
        }

        // Conflicts win over the completed count: 3 completed and 1 conflict return Conflicts(1).
        return if (conflicts > 0) SyncResult.Conflicts(conflicts) else SyncResult.Success(completed)
    }

    /**
     * A negative id is always queued, because the server has never seen that record; queueAction
     * then retypes its pending create as a member. Online, every exception becomes Failed and
     * nothing is queued.
     */
    suspend fun convertToMember(type: String, id: Int, data: Map<String, String>): MemberWriteResult {
        val authHeader = authHeader()
        if (authHeader == null || !isOnline() || id < 0) {
            queueAction(type, "CONVERT", id, data)
            return MemberWriteResult.Queued("Conversion prepared offline. It will be finalized automatically when online.")
        }
        return try {
            val response = when (type) {
                "visitors" -> ApiClient.getInstance().convertVisitor(authHeader, id, data)
                else -> ApiClient.getInstance().convertNewConvert(authHeader, id, data)
            }
            if (!response.isSuccessful) return MemberWriteResult.Failed(parseError(response, null))
            refreshPeopleCache(authHeader)
            MemberWriteResult.Success(response.body()?.message ?: "Converted to member")
        } catch (exception: Exception) {
            MemberWriteResult.Failed(exception.message ?: "Unable to convert this person")
        }
    }

    suspend fun lookupPerson(mobile: String): PersonMatch? {
        // Keeps only the digits and drops one leading "266", so "+266 5012-3456" and "50123456"
        // both compare as "50123456".
        val normalized = mobile.filter(Char::isDigit).removePrefix("266")
        var localMatch: PersonMatch? = null
        // Searches members, then visitors, then new converts, and the first cached hit wins.
        for ((key, label) in listOf("members" to "member", "visitors" to "visitor", "new_converts" to "new_convert")) {
            localMatch = cachedMembers(key).orEmpty().firstOrNull { (it.mobile ?: "").filter(Char::isDigit).removePrefix("266") == normalized }
                ?.let { PersonMatch(label, it) }
            if (localMatch != null) break
        }
        val authHeader = authHeader()
        if (authHeader == null || !isOnline()) return localMatch
        // The server is sent the raw input. A thrown call, an empty body or a null match falls
        // back to the local hit.
        return runCatching { ApiClient.getInstance().lookupPerson(authHeader, mobile).body()?.match }.getOrNull() ?: localMatch
    }

    /**
     * A server record that cannot be parsed, or the text "null", shows as a null Member beside the
     * offline payload.
     */
    suspend fun syncConflicts(): List<SyncConflict> = pendingActionDao.getConflicts().map { action ->
        SyncConflict(action, payloadJsonToMap(action.payloadJson), runCatching { gson.fromJson(action.conflictServerJson, Member::class.java) }.getOrNull())
    }

    /**
     * Dropping the row discards the offline edit, leaving the server's record as it is.
     */
    suspend fun keepHeadquartersVersion(action: PendingAction) {
        pendingActionDao.delete(action)
    }

    /**
     * Rebases the edit on the server's updated_at and clears the conflict so the next push sends
     * it. The new createdAt also gives the row a new operationId.
     */
    suspend fun useOfflineVersion(action: PendingAction) {
        val server = runCatching { gson.fromJson(action.conflictServerJson, Member::class.java) }.getOrNull()
        pendingActionDao.update(action.copy(baseUpdatedAt = server?.updated_at, conflictServerJson = null, createdAt = System.currentTimeMillis()))
        schedulePendingSync()
    }

    /**
     * A name-based UUID from type, action, row id and createdAt, so a row keeps the same id across
     * retries until its createdAt changes.
     */
    private fun operationId(action: PendingAction): String = UUID.nameUUIDFromBytes(
        "ntc:${action.type}:${action.action}:${action.id}:${action.createdAt}".toByteArray(StandardCharsets.UTF_8)
    ).toString()

    /**
     * Reads pages of 200 until has_more is false and throws IllegalStateException on any failed
     * page. Page 1 sends a null time, and the first page's server_time is sent with every later
     * page.
     */
    private suspend fun pullCompleteSnapshot(authHeader: String): SyncPullResponse {
        val members = mutableListOf<Member>()
        val visitors = mutableListOf<Member>()
        val converts = mutableListOf<Member>()
        var serverTime: String? = null
        var first: SyncPullResponse? = null
        var page = 1
        while (true) {
            val response = ApiClient.getInstance().pullSync(authHeader, page, 200, serverTime)
            val body = response.body()
            if (!response.isSuccessful || body == null) throw IllegalStateException(parseError(response, null))
            if (first == null) { first = body; serverTime = body.server_time }
            members += body.members; visitors += body.visitors; converts += body.new_converts
            page++
            if (!body.pagination.has_more) break
        }
        // Fields other than the three lists, such as categories, come from the first page.
        return first!!.copy(members = members, visitors = visitors, new_converts = converts)
    }

    /**
     * Caches all three lists and the categories, then calls loadDashboard only so that it caches
     * the dashboard; its result is ignored.
     */
    suspend fun preloadOfflineData(): LoadResult<Unit> {
        val authHeader = authHeader() ?: return LoadResult.Failed("No auth token available")
        return try {
            val snapshot = pullCompleteSnapshot(authHeader)
            cacheMembers("members", snapshot.members); cacheMembers("visitors", snapshot.visitors); cacheMembers("new_converts", snapshot.new_converts); cacheCategories(snapshot.categories)
            loadDashboard()
            sharedPreferences.edit { putLong(SYNC_LAST_SUCCESS, System.currentTimeMillis()); remove(SYNC_LAST_ERROR) }
            LoadResult.Success(Unit, false)
        } catch (exception: Exception) {
            LoadResult.Failed(exception.message ?: "Unable to prepare offline data")
        }
    }

    /**
     * The caches are written only after the whole snapshot has been read, so a failed pull leaves
     * all of them unchanged.
     */
    private suspend fun refreshPeopleCache(authHeader: String) {
        runCatching {
            val snapshot = pullCompleteSnapshot(authHeader)
            cacheMembers("members", snapshot.members); cacheMembers("visitors", snapshot.visitors); cacheMembers("new_converts", snapshot.new_converts); cacheCategories(snapshot.categories)
        }
    }

    /**
     * The second Success argument is true on every cache path and false only for a fresh server
     * list.
     */
    suspend fun loadMembers(type: String): LoadResult<List<Member>> {
        val authHeader = authHeader()
            ?: return cachedMembers(type)?.let { LoadResult.Success(mergePendingActions(type, it), true) }
            ?: LoadResult.Failed("No auth token available")
        return try {
            val results = mutableListOf<Member>()
            var currentPage = 1
            // The loop condition uses the current page's last_page: with last_page 3, pages 1, 2
            // and 3 are read.
            do {
                val response = when (type) {
                    "members" -> ApiClient.getInstance().getMembers(authHeader, page = currentPage)
                    "visitors" -> ApiClient.getInstance().getVisitors(authHeader, page = currentPage)
                    else -> ApiClient.getInstance().getNewConverts(authHeader, page = currentPage)
                }
                val body = response.body()
                if (!response.isSuccessful || body == null) throw IllegalStateException(parseError(response, null))
                results += body.data
                currentPage++
            } while (currentPage <= body.last_page)
            // Replaces the whole cache for the type with the complete server list, before queued
            // writes are merged in.
            cacheMembers(type, results)
            LoadResult.Success(mergePendingActions(type, results), false)
        } catch (error: Exception) {
            // A failure on any page drops the partial results and falls back to the merged cache.
            cachedMembers(type)?.let { LoadResult.Success(mergePendingActions(type, it), true) }
                ?: LoadResult.Failed(error.message ?: "Unable to load records")
        }
    }

    /**
     * Each failure path returns the cached dashboard if one exists, otherwise a Failed result with
     * the reason.
     */
    suspend fun loadDashboard(): LoadResult<DashboardResponse> {
        val authHeader = authHeader()
            ?: return cachedDashboard()?.let { LoadResult.Success(it, true) } ?: LoadResult.Failed("No auth token available")
        return try {
            val response = ApiClient.getInstance().getDashboard(authHeader)
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    cacheDashboard(body)
                    LoadResult.Success(body, false)
                } else {
                    cachedDashboard()?.let { LoadResult.Success(it, true) } ?: LoadResult.Failed("Dashboard response was empty")
                }
            } else {
                cachedDashboard()?.let { LoadResult.Success(it, true) } ?: LoadResult.Failed(parseError(response, null))
            }
        } catch (error: Exception) {
            cachedDashboard()?.let { LoadResult.Success(it, true) } ?: LoadResult.Failed(error.message ?: "Unable to load dashboard")
        }
    }

    suspend fun loadMember(type: String, id: Int): LoadResult<Member> {
        // Records created offline are exposed with negative ids until they are synced.
        if (id < 0) {
            // Pending records are built from the queued create's payload, so they never reach the
            // network.
            return pendingMember(type, id)?.let { LoadResult.Success(it, true) }
                ?: LoadResult.Failed("Pending record not found")
        }
        val authHeader = authHeader()
            ?: return mergedCachedMember(type, id)?.let { LoadResult.Success(it, true) } ?: LoadResult.Failed("No auth token available")
        return try {
            val response = when (type) {
                "members" -> ApiClient.getInstance().getMember(authHeader, id)
                "visitors" -> ApiClient.getInstance().getVisitor(authHeader, id)
                else -> ApiClient.getInstance().getNewConvert(authHeader, id)
            }
            if (response.isSuccessful) {
                val member = response.body()
                if (member != null) {
                    // Upserts the fresh record into the list cache so later offline reads see it.
                    updateCachedMember(type, member)
                    LoadResult.Success(member, false)
                } else {
                    mergedCachedMember(type, id)?.let { LoadResult.Success(it, true) } ?: LoadResult.Failed("Record not found")
                }
            } else {
                mergedCachedMember(type, id)?.let { LoadResult.Success(it, true) } ?: LoadResult.Failed(parseError(response, null))
            }
        } catch (error: Exception) {
            mergedCachedMember(type, id)?.let { LoadResult.Success(it, true) } ?: LoadResult.Failed(error.message ?: "Unable to load record")
        }
    }

    /**
     * An update of a record created offline (negative targetId) is always queued so it merges into
     * its pending create.
     */
    private suspend fun submitRecord(
        type: String,
        action: String,
        targetId: Int?,
        data: Map<String, String>,
        baseUpdatedAt: String? = null,
    ): MemberWriteResult {
        val authHeader = authHeader()
        // A null targetId counts as 0, so creates are only queued for missing auth or
        // connectivity.
        if (authHeader == null || !isOnline() || (targetId ?: 0) < 0) { return queueAction(type, action, targetId, data, baseUpdatedAt) }
        // Only an IOException falls back to queuing; an HTTP error status returns Failed and
        // nothing is queued.
        return try { executeRemoteRequest(type, action, targetId, data, authHeader).let { if (it.isSuccessful) MemberWriteResult.Success("Record ${if (action == "UPDATE") "updated" else "saved"} successfully") else MemberWriteResult.Failed(parseError(it, null)) } }
            catch (exception: IOException) { queueAction(type, action, targetId, data, baseUpdatedAt) }
    }

    private suspend fun submitDelete(type: String, id: Int): MemberWriteResult {
        val authHeader = authHeader()
        // A negative id drops the pending offline create in queueAction instead of calling the
        // server.
        if (authHeader == null || !isOnline() || id < 0) return queueAction(type, "DELETE", id, emptyMap())
        return try { executeDeleteRequest(type, id, authHeader).let { if (it.isSuccessful) MemberWriteResult.Success("Record deleted successfully") else MemberWriteResult.Failed(parseError(it, null)) } }
            catch (exception: IOException) { queueAction(type, "DELETE", id, emptyMap()) }
    }

    private suspend fun queueAction(type: String, action: String, targetId: Int?, data: Map<String, String>, baseUpdatedAt: String? = null): MemberWriteResult {
        // A record created offline (negative id) is only its queued CREATE, which the server has
        // never seen: an update is merged into that row, a conversion makes it a member's, and a
        // delete drops it.
        val create = targetId?.takeIf { it < 0 }?.let { pendingCreate(type, it) }
        if (create == null) {
            pendingActionDao.insert(PendingAction(type = type, action = action, endpoint = type, targetId = targetId, payloadJson = payloadToJson(data), baseUpdatedAt = baseUpdatedAt))
        } else {
            // Later keys win: {name=A, mobile=1} plus {name=B} gives {name=B, mobile=1}.
            val merged = create.copy(payloadJson = payloadToJson(payloadJsonToMap(create.payloadJson) + data))
            when (action) {
                "DELETE" -> pendingActionDao.delete(create)
                "CONVERT" -> pendingActionDao.update(merged.copy(type = "members", endpoint = "members"))
                else -> pendingActionDao.update(merged)
            }
        }
        // Every queued write reschedules the worker, replacing any job still waiting.
        schedulePendingSync()
        return MemberWriteResult.Queued("Saved offline. It will sync when the device is online.")
    }

    /**
     * An update with a null targetId, or an unknown type, throws IllegalArgumentException.
     */
    private suspend fun executeRemoteRequest(type: String, action: String, targetId: Int?, data: Map<String, String>, authHeader: String): Response<Member> {
        return when {
            type == "members" && action == "CREATE" -> ApiClient.getInstance().storeMember(authHeader, data)
            type == "members" && action == "UPDATE" && targetId != null -> ApiClient.getInstance().updateMember(authHeader, targetId, data)
            type == "visitors" && action == "CREATE" -> ApiClient.getInstance().storeVisitor(authHeader, data)
            type == "visitors" && action == "UPDATE" && targetId != null -> ApiClient.getInstance().updateVisitor(authHeader, targetId, data)
            type == "new_converts" && action == "CREATE" -> ApiClient.getInstance().storeNewConvert(authHeader, data)
            type == "new_converts" && action == "UPDATE" && targetId != null -> ApiClient.getInstance().updateNewConvert(authHeader, targetId, data)
            else -> throw IllegalArgumentException("Unsupported pending action: $type/$action")
        }
    }

    private suspend fun executeDeleteRequest(type: String, id: Int, authHeader: String): Response<MessageResponse> {
        return when (type) {
            "members" -> ApiClient.getInstance().deleteMember(authHeader, id)
            "visitors" -> ApiClient.getInstance().deleteVisitor(authHeader, id)
            "new_converts" -> ApiClient.getInstance().deleteNewConvert(authHeader, id)
            else -> throw IllegalArgumentException("Unsupported delete target: $type")
        }
    }

    /**
     * The token type defaults to "Bearer", giving for example "Bearer abc123".
     */
    private fun authHeader(): String? {
        val token = sharedPreferences.getString(TOKEN_KEY, null) ?: return null
        val type = sharedPreferences.getString(TOKEN_TYPE_KEY, "Bearer") ?: "Bearer"
        return "$type $token"
    }

    /**
     * Counts the device as online when the active network reports the internet capability; no
     * request is made to confirm it.
     */
    private fun isOnline(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Needs a connected network. REPLACE keeps at most one such job, and a retry backs off
     * exponentially from 30 seconds.
     */
    fun schedulePendingSync() {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val work = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
            .addTag(SYNC_WORK_NAME).build()
        WorkManager.getInstance(appContext).enqueueUniqueWork(SYNC_WORK_NAME, ExistingWorkPolicy.REPLACE, work)
    }

    /**
     * 401 and 403 mean sign in again; 408, 429 and 5xx can be retried; any other status, such as
     * 422, is a hard failure.
     */
    private fun failureResult(response: Response<*>, action: PendingAction?): SyncResult {
        if (response.code() == 401 || response.code() == 403) {
            return SyncResult.MissingAuth
        }

        val message = parseError(response, action)
        return if (response.code() == 408 || response.code() == 429 || response.code() >= 500) {
            SyncResult.Retryable(message)
        } else {
            SyncResult.Failed(message)
        }
    }

    /**
     * Takes the first entry of "errors", or else "message", or else the raw body, or else a status
     * line. For example, {"errors":{"mobile":["taken"]}} yields "taken".
     */
    private fun parseError(response: Response<*>, action: PendingAction?): String {
        val endpoint = action?.endpoint ?: "Request"
        // The error body can only be read once, so it is kept for the raw-body fallback.
        val errorBody = response.errorBody()?.string()
        val parsedMessage = runCatching {
            // An empty or non-JSON body throws here, and the runCatching turns that into null.
            val json = JSONObject(errorBody ?: "")
            val errors = json.optJSONObject("errors")
            if (errors != null && errors.keys().hasNext()) {
                val firstKey = errors.keys().next()
                errors.optJSONArray(firstKey)?.optString(0) ?: errors.optString(firstKey)
            } else {
                // optString returns "" when the key is absent, and a blank result falls through to
                // the raw body.
                json.optString("message")
            }
        }.getOrNull()
        if (!parsedMessage.isNullOrBlank()) return parsedMessage
        if (!errorBody.isNullOrBlank()) return errorBody
        return "$endpoint failed with status ${response.code()}"
    }

    private fun cacheMembers(type: String, members: List<Member>) {
        sharedPreferences.edit {
            putString(cacheKeyForMembers(type), gson.toJson(members))
        }
    }

    private fun cachedMembers(type: String): List<Member>? {
        val payload = sharedPreferences.getString(cacheKeyForMembers(type), null) ?: return null
        // Unreadable JSON counts as no cache, the same as a missing key.
        return runCatching { gson.fromJson<List<Member>>(payload, object : TypeToken<List<Member>>() {}.type) }.getOrNull()
    }

    private fun cacheDashboard(dashboardResponse: DashboardResponse) {
        sharedPreferences.edit { putString(CACHE_DASHBOARD_KEY, gson.toJson(dashboardResponse)) }
    }

    private fun cacheCategories(categories: List<MemberCategory>) {
        sharedPreferences.edit { putString(CACHE_CATEGORIES_KEY, gson.toJson(categories)) }
    }

    /**
     * Missing or unreadable JSON gives an empty list, never null.
     */
    fun cachedCategories(): List<MemberCategory> =
        sharedPreferences.getString(CACHE_CATEGORIES_KEY, null)
            ?.let { runCatching { gson.fromJson<List<MemberCategory>>(it, object : TypeToken<List<MemberCategory>>() {}.type) }.getOrElse { emptyList() } }
            ?: emptyList()

    private fun cachedDashboard(): DashboardResponse? {
        val payload = sharedPreferences.getString(CACHE_DASHBOARD_KEY, null) ?: return null
        return runCatching { gson.fromJson(payload, DashboardResponse::class.java) }.getOrNull()
    }

    private fun cachedMember(type: String, id: Int): Member? {
        return cachedMembers(type)?.firstOrNull { it.id == id }
    }

    /**
     * Replaces the record with the same id, or appends it when it is not yet cached.
     */
    private fun updateCachedMember(type: String, member: Member) {
        val existing = cachedMembers(type).orEmpty().toMutableList()
        val index = existing.indexOfFirst { it.id == member.id }
        if (index >= 0) {
            existing[index] = member
        } else {
            existing.add(member)
        }
        cacheMembers(type, existing)
    }

    /**
     * Any type other than members or visitors uses the new converts key.
     */
    private fun cacheKeyForMembers(type: String): String {
        return when (type) {
            "members" -> CACHE_MEMBERS_KEY
            "visitors" -> CACHE_VISITORS_KEY
            else -> CACHE_CONVERTS_KEY
        }
    }

    /**
     * Conflict rows are left out. An update replaces the whole record with one built from its
     * payload, a create appends a record with a negative id, and a delete or conversion removes
     * the target.
     */
    private suspend fun mergePendingActions(type: String, baseMembers: List<Member>): List<Member> {
        val pendingActions = pendingActionDao.getAllPending().filter { it.type == type && it.conflictServerJson == null }
        if (pendingActions.isEmpty()) {
            return baseMembers
        }

        val merged = baseMembers.toMutableList()
        pendingActions.forEach { action ->
            when (action.action) {
                "UPDATE" -> action.targetId?.let { targetId ->
                    val updatedMember = payloadToMember(action, targetId)
                    val index = merged.indexOfFirst { it.id == targetId }
                    // An update is dropped when its target is not in the list or its payload does
                    // not parse.
                    if (index >= 0 && updatedMember != null) {
                        merged[index] = updatedMember
                    }
                }
                "CREATE" -> {
                    val pendingMember = payloadToMember(action, null)
                    // Skips a create whose negative id is already in the list.
                    if (pendingMember != null && merged.none { it.id == pendingMember.id }) {
                        merged.add(pendingMember)
                    }
                }
                "DELETE" -> action.targetId?.let { targetId -> merged.removeAll { it.id == targetId } }
                "CONVERT" -> action.targetId?.let { targetId -> merged.removeAll { it.id == targetId } }
            }
        }
        return merged
    }

    /**
     * The id lookup happens after merging, so queued deletes and conversions hide the record.
     */
    private suspend fun mergedCachedMember(type: String, id: Int): Member? {
        val members = mergePendingActions(type, cachedMembers(type).orEmpty())
        return members.firstOrNull { it.id == id }
    }

    private suspend fun pendingMember(type: String, id: Int): Member? {
        val pendingAction = pendingCreate(type, id) ?: return null
        return payloadToMember(pendingAction, id)
    }

    /** The queued CREATE behind the negative id of a record created offline. */
    private suspend fun pendingCreate(type: String, id: Int): PendingAction? = pendingActionDao.getAllPending().firstOrNull {
        // Row 7 is exposed as id -7, so the negative of the asked id gives the row id.
        it.type == type && it.action == "CREATE" && it.id == -id
    }

    /**
     * Fields come only from the payload, and blank strings become null. Without existingId the id
     * is the negative of the row id, created_at holds createdAt in milliseconds as text, and
     * unreadable JSON gives null.
     */
    private fun payloadToMember(action: PendingAction, existingId: Int?): Member? {
        return runCatching {
            val payload = JSONObject(action.payloadJson)
            val finalId = existingId ?: -action.id
            Member(
                id = finalId,
                name = payload.optString("name").takeIf { it.isNotBlank() },
                surname = payload.optString("surname").takeIf { it.isNotBlank() },
                mobile = payload.optString("mobile").takeIf { it.isNotBlank() },
                residence = payload.optString("residence").takeIf { it.isNotBlank() },
                gender = payload.optString("gender").takeIf { it.isNotBlank() },
                place_of_birth = payload.optString("place_of_birth").takeIf { it.isNotBlank() },
                nextkin = payload.optString("nextkin").takeIf { it.isNotBlank() },
                dob = payload.optString("dob").takeIf { it.isNotBlank() },
                category_id = payload.optString("category_id").takeIf { it.isNotBlank() },
                joining_date = payload.optString("joining_date").takeIf { it.isNotBlank() },
                status = payload.optString("status").takeIf { it.isNotBlank() },
                created_at = action.createdAt.toString(),
            )
        }.getOrNull()
    }

    /**
     * Each value is stored as a JSON string, so payloadJsonToMap reads the same strings back.
     */
    private fun payloadToJson(data: Map<String, String>): String {
        val json = JSONObject()
        data.forEach { (key, value) -> json.put(key, value) }
        return json.toString()
    }

    /**
     * optString turns non-string values into text, and a null value becomes an empty string.
     */
    private fun payloadJsonToMap(json: String): Map<String, String> {
        val payload = JSONObject(json)
        return buildMap {
            payload.keys().forEach { key ->
                put(key, payload.optString(key, ""))
            }
        }
    }

    /**
     * The preference keys and the unique work name shared by every method above.
     */
    companion object {
        private const val SYNC_WORK_NAME = "sync_pending_actions"
        private const val PREFERENCES_NAME = "ntc_prefs"
        private const val TOKEN_KEY = "token"
        private const val TOKEN_TYPE_KEY = "token_type"
        private const val CACHE_MEMBERS_KEY = "cached_members"
        private const val CACHE_VISITORS_KEY = "cached_visitors"
        private const val CACHE_CONVERTS_KEY = "cached_new_converts"
        private const val CACHE_DASHBOARD_KEY = "cached_dashboard"
        private const val CACHE_CATEGORIES_KEY = "cached_categories"
        private const val SYNC_LAST_SUCCESS = "sync_last_success"
        private const val SYNC_LAST_ERROR = "sync_last_error"
        private const val SYNC_SUCCESS_COUNT = "sync_success_count"

        @Volatile
        private var instance: MemberRepository? = null

        fun getInstance(context: Context): MemberRepository {
            return instance ?: synchronized(this) {
                // Using the application context keeps the singleton from holding the caller's
                // Activity.
                instance ?: MemberRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
