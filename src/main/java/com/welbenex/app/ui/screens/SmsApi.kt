/*
 * Sends the SMS estimate and create calls through ApiClient. Both calls rename the body's keys
 * with serviceBody first. On a rejected reply they throw IllegalStateException through error(),
 * with the text errorMessage pulls from the error body.
 */
package com.welbenex.app.ui.screens

import com.welbenex.app.api.ApiClient

/**
 * The estimate and request calls for a body keyed by the form's names. Each key is renamed to the
 * service's before sending. A rejected call throws with the server's message, or with the fallback
 * when the server gave none.
 */
object SmsApi {
    private val serviceKeys = mapOf(
        "targetMode" to "audience",
        "messageBody" to "message",
        "campaignRequestId" to "request_id",
        "scheduledFor" to "scheduled_for",
        "recipientMobile" to "recipient_mobile",
        "createdFrom" to "date_from",
        "createdTo" to "date_to",
    )

    /**
     * The recipient count and the estimated total in maloti.
     */
    data class Quote(val recipients: Int, val estimatedCostMaloti: Double)

    suspend fun quote(auth: String, body: Map<String, Any?>): Quote {
        val response = ApiClient.instance.estimateSmsRequest(auth, serviceBody(body))
        val estimate = response.body()
        // A success with no body is handled like a rejection and throws the same way.
        if (!response.isSuccessful || estimate == null) {
            error(errorMessage(response.errorBody()?.string(), "Could not calculate the SMS cost."))
        }
        return Quote(estimate.recipients, estimate.total_cost)
    }

    suspend fun request(auth: String, body: Map<String, Any?>) {
        val response = ApiClient.instance.createSmsRequest(auth, serviceBody(body))
        if (!response.isSuccessful) {
            error(errorMessage(response.errorBody()?.string(), "The SMS request could not be submitted."))
        }
    }

    private fun serviceBody(body: Map<String, Any?>): Map<String, String> =
        body.entries.associate { (key, value) -> serviceKeys.getValue(key) to value.toString() }
}
