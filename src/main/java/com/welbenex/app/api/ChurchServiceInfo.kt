package com.welbenex.app.api

/**
 * service_date and start_time stay separate plain strings, not parsed time types.
 */
data class ChurchServiceInfo(
    val id: Int,
    val name: String,
    val service_date: String,
    val start_time: String
)
