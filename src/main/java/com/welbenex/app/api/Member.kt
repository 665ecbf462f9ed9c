/*
 * Holds a member record: an Int id plus nullable strings for every other field, dates and
 * category_id included, so any of them may be absent.
 */
package com.welbenex.app.api

data class Member(
	val id: Int,
	val name: String?,
	val surname: String?,
	val mobile: String?,
	val residence: String?,
	val gender: String?,
	val place_of_birth: String?,
	val nextkin: String?,
	val dob: String?,
	val category_id: String?,
	val joining_date: String?,
	val status: String?,
	val follow_up_status: String? = null,
	val created_at: String?,
	val updated_at: String? = null
)
