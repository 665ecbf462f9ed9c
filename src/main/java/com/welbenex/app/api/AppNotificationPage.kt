package com.welbenex.app.api

/**
 * Declares only the list of items under data; no other paging fields.
 */
data class AppNotificationPage(
    val data: List<AppNotificationItem>,
)
