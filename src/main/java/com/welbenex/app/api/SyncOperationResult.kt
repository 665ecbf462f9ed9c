/*
 * Reports the status for one operation_id, and message and server_record default to null.
 */
package com.welbenex.app.api

data class SyncOperationResult(
    val operation_id: String,
    val status: String,
    val message: String? = null,
    val server_record: Member? = null
)
