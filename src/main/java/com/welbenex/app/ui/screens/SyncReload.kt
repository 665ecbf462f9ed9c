/*
 * Refreshes the sync screen's conflict list and summary from MemberRepository; startSync calls it
 * after every attempt.
 */
package com.welbenex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.SyncConflict
import com.welbenex.app.data.repository.SyncSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The sync screen's reload over its state holders. Conflicts and summary are fetched one after the
 * other in a single coroutine, so the summary can briefly lag the conflict list.
 */
fun reload(
    scope: CoroutineScope,
    repository: MemberRepository,
    conflicts: MutableState<List<SyncConflict>>,
    summary: MutableState<SyncSummary?>,
) {
    // The launched job is not returned, so callers cannot wait for the refresh to finish.
    scope.launch {
        conflicts.value = repository.syncConflicts()
        summary.value = repository.syncSummary()
    }
}
