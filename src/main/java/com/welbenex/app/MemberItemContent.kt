/*
 * Draws one list entry as a full-width card showing the member's id, reading and writing selection
 * and status state owned by the caller. A click stores the member as selected and clears the
 * status text, and the border is chosen by comparing ids rather than instances.
 */
package com.welbenex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.welbenex.app.api.Member

// Card for one search result; the selected member gets an outlined border.
@Composable
private fun LazyItemScope.MemberItemContent(
    items: List<Member>,
    index: Int,
    selectedMember: MutableState<Member?>,
    status: MutableState<String>,
) {
    // An out-of-range index throws before anything is drawn.
    val member = items[index]
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(member) {
                    {
                        // The click lambda is remembered per member, so recomposition reuses it
                        // until the member changes.
                        selectedMember.value = member
                        status.value = ""
                    }
                },
            ),
        border = if (selectedMember.value?.id == member.id) {
            CardDefaults.outlinedCardBorder()
        } else {
            null
        },
    ) {
        Text(member.id.toString())
    }
}
