/*
 * Holds one announcement: title, body and category, an optional image, a pin flag defaulting to
 * false, link_type defaulting to "none", and optional programme or event fields.
 */
package com.welbenex.app.api

data class ImportantAnnouncement(
	val id: Int,
	val title: String,
	val body: String,
	val category: String,
	val image_url: String? = null,
	val is_pinned: Boolean = false,
	val link_type: String = "none",
	val programme_id: Int? = null,
	val programme_title: String? = null,
	val event_id: Int? = null,
	val event_name: String? = null,
	val event_date: String? = null,
	val sent_at: String?
)
