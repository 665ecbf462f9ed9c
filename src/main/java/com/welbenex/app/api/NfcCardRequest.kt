/*
 * Pairs a member id with a card UID string in one request.
 */
package com.welbenex.app.api

data class NfcCardRequest(
    val member_id: Int,
    val card_uid: String,
)
