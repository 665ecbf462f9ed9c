/*
 * Holds paging state, and its defaults mean page 1 of 1, 200 per page, and no more pages.
 */
package com.welbenex.app.api

data class SyncPagination(
    val page: Int = 1,
    val per_page: Int = 200,
    val has_more: Boolean = false,
    val last_page: Int = 1
)
