/*
 * Pairs a message string with the SmsRequestItem it refers to.
 */
package com.welbenex.app.api

data class SmsRequestCreated(
    val message: String,
    val request: SmsRequestItem
)
