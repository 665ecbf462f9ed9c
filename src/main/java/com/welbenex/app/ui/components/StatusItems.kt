/*
 * Fills an exposed dropdown's column with one text row per status string, and closes the menu by
 * writing the caller's shared expanded flag.
 */
package com.welbenex.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Menu content of the status dropdown: one item per status; picking one reports it and closes the menu.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.StatusItems(
    statuses: List<String>,
    onStatusSelected: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // An empty list renders no rows, and duplicate strings each get their own row.
    statuses.forEach { status ->
        val onClick = remember(onStatusSelected, status) {
            {
                // The selection is reported before the flag is cleared, so the callback runs while
                // the menu is still marked open.
                onStatusSelected(status)
                // Nothing here ever sets the flag back to true; reopening is left to whoever owns
                // it.
                expanded.value = false
            }
        }
        // Uses the exposed-dropdown item padding rather than the plain menu default.
        DropdownMenuItem(
            text = { Text(status) },
            onClick = onClick,
            contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
        )
    }
}
