/*
 * Pairs an Int id with a name; Member.category_id is a String, so matching the two needs a
 * conversion.
 */
package com.welbenex.app.api

data class MemberCategory(
	val id: Int,
	val name: String
)
