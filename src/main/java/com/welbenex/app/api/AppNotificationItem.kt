/*
 * Carries one notification: its text, category, optional image, pin flag and link target details,
 * with send and read times held as nullable strings.
 */
package com.welbenex.app.api

data class AppNotificationItem(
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
    val sent_at: String?,
    val read_at: String?,
)
