/*
 * Describes one programme's weekly slot by day and start and end times, with a nullable single
 * presenter, a nullable list that defaults to empty, and an optional start.
 */
package com.welbenex.app.api

data class RadioProgrammeInfo(
    val id: Int, val title: String, val description: String?,
    val day_of_week: Int, val start_time: String, val end_time: String,
    val presenter: RadioPresenterInfo?,
    val presenters: List<RadioPresenterInfo>? = emptyList(),
    val starts_at: String? = null,
)
