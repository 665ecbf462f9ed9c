/*
 * Describes a card by its id, the last four characters of its UID, and a nullable link time.
 */
package com.welbenex.app.api

data class NfcCardInfo(
    val id: Int,
    val uid_last_four: String,
    val linked_at: String?,
)
