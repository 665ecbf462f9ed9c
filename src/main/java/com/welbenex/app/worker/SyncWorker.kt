/*
 * Runs one sync through WorkManager: it sends pending member actions through the repository,
 * records the outcome, then maps each SyncResult to success, retry or failure.
 */
package com.welbenex.app.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.SyncResult

class SyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val repository = MemberRepository.getInstance(applicationContext)
        val result = repository.syncPendingActions()
        // Recorded before returning, so every outcome is stored, including retries and failures.
        repository.recordSyncOutcome(result)

        return when (result) {
            is SyncResult.Success -> Result.success()
            SyncResult.NoPending -> Result.success()
            // Missing auth asks for a retry, not a failure, so the work runs again later.
            SyncResult.MissingAuth -> Result.retry()
            is SyncResult.Retryable -> Result.retry()
            is SyncResult.Failed -> Result.failure()
            is SyncResult.Conflicts -> Result.success()
        }
    }
}
