/*
 * Coroutine helper for the attendance summary. It launches one request in the caller's scope and
 * writes the answer into the caller's Compose state, which the screen reads. It returns before the
 * request finishes.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.ChurchServiceInfo
import com.welbenex.app.api.Member
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads today's count, recent check-ins and services for the selected service, in this scope. */
internal fun CoroutineScope.refreshSummary(
    bearer: String,
    selectedServiceId: MutableState<Int?>,
    count: MutableState<Int>,
    serviceDate: MutableState<String>,
    recent: MutableState<List<Member>>,
    services: MutableState<List<ChurchServiceInfo>>,
    success: MutableState<Boolean?>,
    status: MutableState<String>,
) {
    launch {
        try {
            // The current selection is sent, so a picked service gets its own summary. Null leaves
            // the choice to the server, whose selected_service_id is adopted below.
            val response = ApiClient.instance.getNfcAttendanceSummary(bearer, selectedServiceId.value)
            // A non-success response leaves count, date, list and services unchanged
            // without telling the user; only a thrown exception shows the error status.
            if (response.isSuccessful) {
                val summary = response.body()
                // A success with no body sets the count to 0, the date to empty, and both lists to
                // empty.
                count.value = summary?.count ?: 0
                serviceDate.value = summary?.date.orEmpty()
                // Recent entries without a member are dropped, so the list can be shorter
                // than the count.
                recent.value = summary?.recent?.mapNotNull { it.member }.orEmpty()
                services.value = summary?.services.orEmpty()
                // A service the user already picked is kept; the server's
                // selected_service_id is adopted only while nothing is selected, which is
                // the case on the first load because that request sends a null service id.
                if (selectedServiceId.value == null) {
                    selectedServiceId.value = summary?.selected_service_id
                }
            }
        } catch (_: Exception) {
            // Only this path writes success and status. A successful refresh leaves any earlier
            // status in place.
            success.value = false
            status.value = "Attendance summary could not be refreshed. Check the connection and try again."
        }
    }
}
