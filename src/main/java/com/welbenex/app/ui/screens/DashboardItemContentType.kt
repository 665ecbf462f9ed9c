/*
 * Adapts a per-member content-type function into a lookup by index over items.
 */
package com.welbenex.app.ui.screens

import com.welbenex.app.api.Member

class DashboardItemContentType(
    private val contentType: (Member) -> Any?,
    private val items: List<Member>,
) : (Int) -> Any? {
    override operator fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
