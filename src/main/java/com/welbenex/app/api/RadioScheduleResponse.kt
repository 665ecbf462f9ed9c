/*
 * Wraps the weekly schedule as a list of days plus a timezone string.
 */
package com.welbenex.app.api

data class RadioScheduleResponse(val timezone: String, val days: List<RadioScheduleDay>)
