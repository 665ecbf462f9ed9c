package com.welbenex.app.ui.screens

import com.welbenex.app.api.Member

// Default content type for dashboard list items: none.
class DashboardItemNullKey : (Member) -> Nothing? {
    /**
     * Every member maps to null, so all rows share one content type.
     */
    override operator fun invoke(member: Member): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = DashboardItemNullKey()
    }
}
