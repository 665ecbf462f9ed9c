/*
 * Draws the member at an index as a list row. The click lambda passes member.id to onMemberClick
 * and is remembered, so it is rebuilt only when the handler or member changes.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.welbenex.app.api.Member
import com.welbenex.app.ui.components.DetailedMemberItem

class DashboardMemberItem(
    private val items: List<Member>,
    private val onMemberClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemsScope: LazyItemScope,
        index: Int,
    ) {
        val member = items[index]
        val onClick = remember(onMemberClick, member) {
            { onMemberClick(member.id) }
        }
        DetailedMemberItem(member, onClick)
    }
}
