/*
 * Wraps the per-operation results returned for one sync push.
 */
package com.welbenex.app.api

data class SyncPushResponse(
    val results: List<SyncOperationResult>,
)
