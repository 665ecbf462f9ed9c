/*
 * Renders one conflict from the list as a ConflictCard, whose callback passes the shared conflict
 * and summary states to reload.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.SyncConflict
import com.welbenex.app.data.repository.SyncSummary
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.SyncConflictItem(
    conflicts: List<SyncConflict>,
    index: Int,
    repository: MemberRepository,
    scope: CoroutineScope,
    conflictsState: androidx.compose.runtime.MutableState<List<SyncConflict>>,
    summaryState: androidx.compose.runtime.MutableState<SyncSummary?>
) {
    // index must lie within conflicts, or this lookup throws IndexOutOfBoundsException.
    val conflict = conflicts[index]
    // The card receives only the conflict and repository, so it reaches the shared states only
    // through this lambda.
    ConflictCard(conflict, repository) { reload(scope, repository, conflictsState, summaryState) }
}
