/*
 * Reports a scan's message, a duplicate flag, the member, and a nullable attendance record.
 */
package com.welbenex.app.api

data class NfcScanResponse(
    val message: String,
    val duplicate: Boolean,
    val member: Member,
    val attendance: NfcAttendanceRecord?,
)
