/*
 * Holds station settings: name, frequency, stream URL, timezone and a reconnect delay in seconds.
 */
package com.welbenex.app.api

data class RadioStation(
    val station_name: String, val frequency: String, val slogan: String?,
    val stream_url: String, val website_url: String?, val timezone: String,
    val reconnect_delay_seconds: Int,
)
