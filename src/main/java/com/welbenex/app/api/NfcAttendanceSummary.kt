/*
 * Groups one date's attendance count with its recent records, its services, and an optional
 * selected service id.
 */
package com.welbenex.app.api

data class NfcAttendanceSummary(
    val date: String,
    val count: Int,
    val recent: List<NfcAttendanceRecord>,
    val services: List<ChurchServiceInfo> = emptyList(),
    val selected_service_id: Int? = null,
)
