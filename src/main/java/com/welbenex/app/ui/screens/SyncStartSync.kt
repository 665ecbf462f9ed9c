/*
 * Runs the pending offline actions through MemberRepository, records the result, then refreshes
 * the screen through reload.
 */
package com.welbenex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.SyncConflict
import com.welbenex.app.data.repository.SyncSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The sync screen's retry over its state holders. The outcome is recorded before the reload, so
 * the refreshed summary reflects this attempt.
 */
fun startSync(
    scope: CoroutineScope,
    repository: MemberRepository,
    syncing: MutableState<Boolean>,
    conflicts: MutableState<List<SyncConflict>>,
    summary: MutableState<SyncSummary?>,
) {
    scope.launch {
        syncing.value = true
        val result = repository.syncPendingActions()
        repository.recordSyncOutcome(result)
        // The flag clears before reload is launched, so the label reads Retry sync while the
        // conflict list may still be loading.
        syncing.value = false
        reload(scope, repository, conflicts, summary)
    }
}
