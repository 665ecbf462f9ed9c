package com.welbenex.app.api

/**
 * Bundles one notification page with an unread count and the preference flags.
 */
data class AppNotificationListResponse(
    val notifications: AppNotificationPage,
    val unread: Int,
    val preferences: AppNotificationPreferences,
)
