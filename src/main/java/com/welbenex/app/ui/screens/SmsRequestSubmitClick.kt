/*
 * Turns a tap on the SMS request button into a connectivity check followed by a background
 * submission. When the device reports no network, it sets an error notice and starts nothing.
 * Otherwise it launches submitSmsRequest in the given scope. It hands over every shared form,
 * estimate and request-list state, so that function can read the inputs and write its results
 * back.
 */
package com.welbenex.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welbenex.app.api.SmsRequestItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SmsRequestSubmitClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val notice: MutableState<Pair<Boolean, String>?>,
    private val auth: String,
    private val loading: MutableState<Boolean>,
    private val audience: MutableState<String>,
    private val message: MutableState<String>,
    private val campaignRequestId: MutableState<String>,
    private val scheduledFor: MutableState<String>,
    private val recipientMobile: MutableState<String>,
    private val dateFrom: MutableState<String>,
    private val dateTo: MutableState<String>,
    private val estimate: MutableState<Pair<Int, Double>?>,
    private val requestsLoading: MutableState<Boolean>,
    private val requestsError: MutableState<String>,
    private val requests: MutableState<List<SmsRequestItem>>,
) : (() -> Unit) {
    override fun invoke() {
        // The check runs before launching, so a tap while offline never reaches the server; true
        // in the notice pair marks it as an error.
        if (!isOnline(context)) {
            notice.value = true to "Connect to Wi-Fi or mobile data before submitting this request."
        } else {
            scope.launch {
                // The same scope is passed along so the request list can be reloaded after a
                // successful submission.
                submitSmsRequest(
                    auth,
                    loading,
                    notice,
                    audience,
                    message,
                    campaignRequestId,
                    scheduledFor,
                    recipientMobile,
                    dateFrom,
                    dateTo,
                    estimate,
                    scope,
                    requestsLoading,
                    requestsError,
                    requests,
                )
            }
        }
    }
}
