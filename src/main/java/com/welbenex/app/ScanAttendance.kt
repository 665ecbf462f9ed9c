/*
 * Sends a tapped card UID, with the chosen service, to the attendance API and maps the reply onto
 * shared Compose state: a success flag, a status line, a confirmation model and a feedback sound.
 * Accepted replies, new or duplicate, then ask the caller's coroutine scope to refresh the
 * summary. Rejected replies and thrown exceptions produce an error confirmation instead.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.ChurchServiceInfo
import com.welbenex.app.api.Member
import com.welbenex.app.api.NfcScanRequest
import kotlinx.coroutines.CoroutineScope

/** Submits one tapped card UID and, when it is accepted, refreshes the attendance summary. */
private suspend fun NfcAttendanceActivity.scanAttendance(
    bearer: String,
    uid: String,
    activity: NfcAttendanceActivity,
    selectedServiceId: MutableState<Int?>,
    success: MutableState<Boolean?>,
    status: MutableState<String>,
    confirmation: MutableState<NfcAttendanceActivity.ScanConfirmation?>,
    scope: CoroutineScope,
    count: MutableState<Int>,
    serviceDate: MutableState<String>,
    recent: MutableState<List<Member>>,
    services: MutableState<List<ChurchServiceInfo>>,
    busy: MutableState<Boolean>,
) {
    try {
        // The selected service id is sent as it stands, so it may be null.
        val response = ApiClient.instance.scanNfcAttendance(bearer, NfcScanRequest(uid, selectedServiceId.value))
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // A duplicate still arrives as a successful reply, so it is told apart here by its
            // flag rather than by HTTP status.
            val feedbackKind = if (body.duplicate) {
                NfcAttendanceActivity.ConfirmationKind.DUPLICATE
            } else {
                NfcAttendanceActivity.ConfirmationKind.SUCCESS
            }
            // For a duplicate, success is set to false even though the server accepted the call.
            success.value = !body.duplicate
            status.value = if (body.duplicate) {
                "${body.member.name} ${body.member.surname ?: ""} was already checked in."
            } else {
                "Welcome ${body.member.name} ${body.member.surname ?: ""} — attendance recorded."
            }
            // The message reuses the status text set just above, so status must be assigned first.
            confirmation.value = NfcAttendanceActivity.ScanConfirmation(
                kind = feedbackKind,
                title = if (body.duplicate) "Already checked in" else "Attendance recorded",
                message = status.value,
                member = body.member,
            )
            activity.playFeedback(feedbackKind)
            // The summary is refreshed for new and duplicate check-ins alike.
            scope.refreshSummary(
                bearer = bearer,
                selectedServiceId = selectedServiceId,
                count = count,
                serviceDate = serviceDate,
                recent = recent,
                services = services,
                success = success,
                status = status,
            )
        } else {
            success.value = false
            // The server's error body is handed to apiError together with a fallback text for when
            // it gives nothing usable.
            status.value = activity.apiError(response.errorBody()?.string(), "Card not recognised. Link it to a member first.")
            confirmation.value = NfcAttendanceActivity.ScanConfirmation(
                kind = NfcAttendanceActivity.ConfirmationKind.ERROR,
                title = "Scan failed",
                message = status.value,
            )
            activity.playFeedback(NfcAttendanceActivity.ConfirmationKind.ERROR)
        }
    } catch (_: Exception) {
        success.value = false
        status.value = "Could not reach the server. Check the church Wi-Fi or mobile data."
        confirmation.value = NfcAttendanceActivity.ScanConfirmation(
            kind = NfcAttendanceActivity.ConfirmationKind.ERROR,
            title = "Connection failed",
            message = status.value,
        )
        activity.playFeedback(NfcAttendanceActivity.ConfirmationKind.ERROR)
    } finally {
        // Runs on every path, including after an exception, so the busy flag is always cleared.
        busy.value = false
    }
}
