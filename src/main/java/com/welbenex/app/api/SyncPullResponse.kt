/*
 * Carries one pull-sync reply. Only categories and pagination have defaults; the three member
 * lists must be given.
 */
package com.welbenex.app.api

data class SyncPullResponse(
    val server_time: String,
    val categories: List<MemberCategory> = emptyList(),
    val members: List<Member>,
    val visitors: List<Member>,
    val new_converts: List<Member>,
    val pagination: SyncPagination = SyncPagination(),
)
