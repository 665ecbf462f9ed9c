/*
 * Pairs a pending action and its local field values with the server's member, which may be null.
 */
package com.welbenex.app.data.repository

import com.welbenex.app.api.Member
import com.welbenex.app.data.local.PendingAction

data class SyncConflict(
    val action: PendingAction,
    val local: Map<String, String?>,
    val server: Member?
)
