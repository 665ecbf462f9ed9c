/*
 * Describes one SMS request record, from its audience filters and recipient to its schedule,
 * estimates, status and review note.
 */
package com.welbenex.app.api

/**
 * Dates and estimated_cost are plain strings, and only the nullable fields may be absent.
 */
data class SmsRequestItem(
    val id: Int,
    val audience: String,
    val member_status: String?,
    val date_from: String?,
    val date_to: String?,
    val recipient_mobile: String?,
    val request_id: String?,
    val scheduled_for: String?,
    val dispatched_at: String?,
    val message: String,
    val estimated_recipients: Int,
    val estimated_cost: String,
    val status: String,
    val review_note: String?,
    val created_at: String
)
