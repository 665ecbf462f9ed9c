/*
 * Snapshot of sync counts, the last success time as a Long, and a nullable last error.
 */
package com.welbenex.app.data.repository

data class SyncSummary(
    val pending: Int,
    val successful: Int,
    val failed: Int,
    val conflicting: Int,
    val lastSuccessfulAt: Long,
    val lastError: String?
)
