/*
 * Outcome of one sync run: a count for success or conflicts, a message for a retryable or final
 * failure, or a singleton for missing auth or nothing pending.
 */
package com.welbenex.app.data.repository

sealed class SyncResult {
    data class Success(val syncedCount: Int) : SyncResult()
    data class Conflicts(val count: Int) : SyncResult()
    data class Retryable(val message: String) : SyncResult()
    data class Failed(val message: String) : SyncResult()
    object MissingAuth : SyncResult()
    object NoPending : SyncResult()
}
