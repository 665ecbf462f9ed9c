/*
 * Maps each conflict to its action's id, usable as a list key.
 */
package com.welbenex.app.ui.screens

import com.welbenex.app.data.repository.SyncConflict

private data object SyncConflictKey : (SyncConflict) -> Any {
    override fun invoke(conflict: SyncConflict): Any = conflict.action.id
}
