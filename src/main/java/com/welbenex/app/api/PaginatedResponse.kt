/*
 * One page of items, plus current_page, last_page and total for stepping through pages.
 */
package com.welbenex.app.api

data class PaginatedResponse<T>(
    val data: List<T>,
    val current_page: Int,
    val last_page: Int,
    val total: Int
)
