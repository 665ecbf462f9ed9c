/*
 * Runs one step of a two-phase SMS request. The first call asks the server for a cost estimate and
 * stores the recipients and total cost. The next call, with an estimate present, creates the
 * request. Both phases build the same body from the form states, report through notice (true for
 * failures) and set loading around the work.
 */
package com.welbenex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.SmsRequestItem
import kotlinx.coroutines.CoroutineScope

suspend fun submitSmsRequest(
    auth: String,
    loading: MutableState<Boolean>,
    notice: MutableState<Pair<Boolean, String>?>,
    audience: MutableState<String>,
    message: MutableState<String>,
    campaignRequestId: MutableState<String>,
    scheduledFor: MutableState<String>,
    recipientMobile: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    estimate: MutableState<Pair<Int, Double>?>,
    scope: CoroutineScope,
    requestsLoading: MutableState<Boolean>,
    requestsError: MutableState<String>,
    requests: MutableState<List<SmsRequestItem>>,
) {
    // Clearing notice first hides the previous message while the call runs.
    loading.value = true; notice.value = null
    try {
        val input = smsRequestBody(audience.value, message.value, campaignRequestId.value, scheduledFor.value, recipientMobile.value, dateFrom.value, dateTo.value)
        if (estimate.value == null) {
            val response = ApiClient.instance.estimateSmsRequest(auth, input)
            if (response.isSuccessful) {
                val value = response.body()
                // A null body leaves estimate null, so the next tap estimates again despite the
                // success notice.
                estimate.value = value?.let { it.recipients to it.total_cost }
                notice.value = false to "Cost calculated. Review the total, then request approval."
            } else {
                notice.value = true to errorMessage(
                    response.errorBody()?.string(),
                    "Could not calculate the SMS cost.",
                )
            }
        } else {
            val response = ApiClient.instance.createSmsRequest(auth, input)
            if (response.isSuccessful) {
                notice.value = false to "Request sent to Headquarters for approval."
                message.value = ""; recipientMobile.value = ""; dateFrom.value = ""
                // A fresh campaignRequestId and a cleared estimate reset the form, so the next tap
                // starts with a new estimate.
                dateTo.value = ""; scheduledFor.value = ""; campaignRequestId.value = java.util.UUID.randomUUID().toString(); estimate.value = null
                loadRequests(scope, auth, requestsLoading, requestsError, requests)
            } else {
                notice.value = true to errorMessage(
                    response.errorBody()?.string(),
                    "The SMS request could not be submitted.",
                )
            }
        }
    } catch (e: Exception) {
        // Any exception thrown in the try, not only a network one, shows this connection message.
        notice.value = true to "The request could not reach the server. Check your connection and try again."
    } finally { loading.value = false }
}
