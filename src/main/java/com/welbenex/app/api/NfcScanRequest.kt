/*
 * Carries a card UID and an optional service id that defaults to null.
 */
package com.welbenex.app.api

data class NfcScanRequest(
    val card_uid: String,
    val service_id: Int? = null,
)
