/*
 * Combines a message with a member and that card's info in one response.
 */
package com.welbenex.app.api

data class NfcLinkResponse(
    val message: String,
    val member: Member,
    val card: NfcCardInfo,
)
