package com.welbenex.app.api

/**
 * location is nullable, so callers must handle a branch without one.
 */
data class Branch(
    val id: Int,
    val name: String,
    val location: String?,
)
