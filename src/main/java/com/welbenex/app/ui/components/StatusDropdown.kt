/*
 * Shows the current status in a read-only text field that anchors an exposed dropdown, and opening
 * it lists "Active" and "Inactive" through StatusItems. A pick is reported through onSelected and
 * shows only once the caller passes it back as selected.
 */
package com.welbenex.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Member status picker; its menu items are StatusItems.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusDropdown(
    selected: String,
    onSelected: (String) -> Unit,
) {
    // Open state is kept here with remember, so it belongs to this picker alone and resets to
    // closed when the picker leaves composition.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
        // onValueChange is a no-op and readOnly is true, so the text changes only through
        // selected. menuAnchor ties the menu's position and tap-to-open to this field.
        OutlinedTextField(
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            value = selected,
            onValueChange = {},
            readOnly = true,
            label = { Text("Status") },
            leadingIcon = { Icon(Icons.Default.CheckCircle, null) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
            shape = RoundedCornerShape(12.dp),
        )
        ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            StatusItems(listOf("Active", "Inactive"), onSelected, expanded)
        }
    }
}
