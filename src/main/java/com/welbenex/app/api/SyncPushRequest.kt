/*
 * Wraps the list of sync operations sent in one push.
 */
package com.welbenex.app.api

data class SyncPushRequest(
    val operations: List<SyncOperation>,
)
