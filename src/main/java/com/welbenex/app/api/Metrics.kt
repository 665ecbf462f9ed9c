/*
 * Holds member, visitor and convert counts, both totals and this month's, with convert counts
 * defaulting to zero.
 */
package com.welbenex.app.api

data class Metrics(
    val members: Int,
    val visitors: Int,
    val new_converts: Int = 0,
    val new_members_this_month: Int,
    val new_visitors_this_month: Int,
    val new_converts_this_month: Int = 0,
)
