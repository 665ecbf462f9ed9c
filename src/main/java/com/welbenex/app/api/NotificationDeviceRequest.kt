/*
 * Body sent by registerNotificationDevice; unless given, platform is android and all three
 * notification flags are true.
 */
package com.welbenex.app.api

data class NotificationDeviceRequest(
    val installation_id: String,
    val fcm_token: String,
    val platform: String = "android",
    val radio_notifications: Boolean = true,
    val event_notifications: Boolean = true,
    val administration_notifications: Boolean = true,
)
