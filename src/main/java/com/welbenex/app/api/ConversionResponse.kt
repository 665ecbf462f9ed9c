package com.welbenex.app.api

/**
 * Both fields are required: a message string and a non-null Member.
 */
data class ConversionResponse(
    val message: String,
    val member: Member
)
