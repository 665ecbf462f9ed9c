package com.welbenex.app.api

/**
 * Pairs the token and its token_type with a non-null User.
 */
data class AuthResponse(
    val token: String,
    val token_type: String,
    val user: User,
)
