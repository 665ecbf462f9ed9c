/*
 * One attendance entry with its id, an optional member and a nullable scan time string.
 */
package com.welbenex.app.api

data class NfcAttendanceRecord(
    val id: Int,
    val member: Member? = null,
    val scanned_at: String?,
)
