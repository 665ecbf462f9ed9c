/*
 * Renders a row with a "Gender" label and one filter chip per option. Tapping a chip hands its
 * label to onSelected, and the highlight moves only if the caller then passes that label back as
 * selected.
 */
package com.welbenex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbenex.app.ui.theme.TextPrimary

// Male/Female choice; the chip whose label equals selected is shown as chosen.
@Composable
fun GenderSelector(
    selected: String,
    onSelected: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Gender", color = TextPrimary)
        // Selection is a plain string compare, so a selected value such as "male" or an empty
        // string highlights neither chip.
        listOf("Male", "Female").forEach { gender ->
            FilterChip(
                selected = selected == gender,
                onClick = { onSelected(gender) },
                label = { Text(gender) },
            )
        }
    }
}
