/*
 * Carries a required message and an optional delivery string that defaults to null.
 */
package com.welbenex.app.api

data class MessageResponse(
    val message: String,
    val delivery: String? = null,
)
