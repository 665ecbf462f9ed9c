/*
 * Groups the programmes of one day of the week with that day's name.
 */
package com.welbenex.app.api

data class RadioScheduleDay(val day_of_week: Int, val day_name: String, val programmes: List<RadioProgrammeInfo>)
