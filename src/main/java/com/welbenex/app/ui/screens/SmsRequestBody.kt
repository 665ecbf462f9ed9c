/*
 * Assembles the SMS body from the form's text fields, already keyed by the service's names and
 * with every value a string.
 */
package com.welbenex.app.ui.screens

/**
 * The body both SMS calls take, for the estimate and for the request. A blank schedule leaves
 * scheduled_for out.
 */
fun smsRequestBody(
    audience: String,
    message: String,
    requestId: String,
    scheduledFor: String,
    recipientMobile: String,
    dateFrom: String,
    dateTo: String,
): Map<String, String> = buildMap {
    this["audience"] = audience
    this["message"] = message
    this["request_id"] = requestId
    if (scheduledFor.isNotBlank()) this["scheduled_for"] = scheduledFor
    // An individual audience sends only the recipient; other audiences send a date range
    // only when both ends are filled.
    if (audience == "individual") {
        // Example: "5812 3456" is stored as "+26658123456", and no dates are sent even if both are
        // filled.
        put("recipient_mobile", normalizedRecipient(recipientMobile))
    } else if (dateFrom.isNotBlank() && dateTo.isNotBlank()) {
        put("date_from", dateFrom)
        put("date_to", dateTo)
    }
}
