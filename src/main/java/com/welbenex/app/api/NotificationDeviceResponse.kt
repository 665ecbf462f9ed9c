package com.welbenex.app.api

/**
 * Answer to registering a device or changing its preferences: the preferences now stored.
 */
data class NotificationDeviceResponse(
    val message: String? = null,
    val preferences: AppNotificationPreferences? = null,
)
