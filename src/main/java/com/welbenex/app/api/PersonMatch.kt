/*
 * Pairs a type string with the matched Member record from lookupPerson.
 */
package com.welbenex.app.api

data class PersonMatch(
    val type: String,
    val record: Member
)
