package com.welbenex.app.api

/**
 * Each category flag defaults to true when the constructor omits it.
 */
data class AppNotificationPreferences(
    val radio: Boolean = true,
    val events: Boolean = true,
    val administration: Boolean = true,
)
