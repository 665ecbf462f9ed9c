/*
 * Body for updateNotificationPreferences; all three flags must be passed, with no defaults.
 */
package com.welbenex.app.api

data class NotificationPreferenceRequest(
    val installation_id: String,
    val radio_notifications: Boolean,
    val event_notifications: Boolean,
    val administration_notifications: Boolean,
)
