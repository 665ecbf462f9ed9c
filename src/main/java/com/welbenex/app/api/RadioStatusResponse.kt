/*
 * Reports server time and online state, with station details, current and next programmes (either
 * nullable).
 */
package com.welbenex.app.api

data class RadioStatusResponse(
    val server_time: String, val online: Boolean, val offline_message: String?,
    val station: RadioStation,
    val current_programme: RadioProgrammeInfo?,
    val next_programme: RadioProgrammeInfo?,
)
