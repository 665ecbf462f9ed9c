/*
 * Sends one request through the shared API client to pair a scanned card UID with a member, then
 * writes the result into Compose state owned by the caller and plays matching feedback through the
 * activity. There are three outcomes: accepted, rejected by the server, or an exception. Each one
 * sets success, status and confirmation. Busy is cleared last on every path.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.Member
import com.welbenex.app.api.NfcCardRequest

// Links the scanned card UID to the member and reports the outcome on screen.
internal suspend fun linkCard(
    bearer: String,
    member: Member,
    uid: String,
    activity: NfcAttendanceActivity,
    success: MutableState<Boolean>,
    status: MutableState<String>,
    confirmation: MutableState<NfcAttendanceActivity.ScanConfirmation?>,
    selectedMember: MutableState<Member?>,
    linkMode: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        val response = ApiClient.instance.linkNfcCard(
            bearer,
            NfcCardRequest(member.id, uid),
        )
        if (response.isSuccessful) {
            success.value = true
            // A null surname becomes empty text here, so the message still builds.
            status.value = "Card linked to ${member.name} ${member.surname.orEmpty()}."
            confirmation.value = NfcAttendanceActivity.ScanConfirmation(
                NfcAttendanceActivity.ConfirmationKind.SUCCESS,
                "Card linked",
                "This NFC card is now ready for attendance scanning.",
                member,
            )
            activity.playFeedback(NfcAttendanceActivity.ConfirmationKind.SUCCESS)
            // Selection and link mode are reset only on success, so after a failure the same
            // member stays chosen for a retry.
            selectedMember.value = null
            linkMode.value = false
        } else {
            success.value = false
            // The error body is read once and handed to the activity's parser, with the fixed text
            // as fallback.
            status.value = activity.apiError(response.errorBody()?.string(), "The card could not be linked.")
            // The dialog reuses the status text, so the banner and the status line always match.
            confirmation.value = NfcAttendanceActivity.ScanConfirmation(
                NfcAttendanceActivity.ConfirmationKind.ERROR,
                "Link failed",
                status.value,
                member,
            )
            activity.playFeedback(NfcAttendanceActivity.ConfirmationKind.ERROR)
        }
    } catch (exception: Exception) {
        success.value = false
        status.value = "Could not reach the server. The card was not linked."
        confirmation.value = NfcAttendanceActivity.ScanConfirmation(
            NfcAttendanceActivity.ConfirmationKind.ERROR,
            "Connection failed",
            status.value,
            member,
        )
        activity.playFeedback(NfcAttendanceActivity.ConfirmationKind.ERROR)
    } finally {
        // Runs after success, rejection or exception alike, so the screen never stays locked as
        // busy.
        busy.value = false
    }
}
