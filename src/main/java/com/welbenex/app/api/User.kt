/*
 * Describes a signed-in user; role and branch may be null.
 */
package com.welbenex.app.api

data class User(
    val id: Int,
    val name: String,
    val email: String,
    val role: String?,
    val branch: Branch?
)
