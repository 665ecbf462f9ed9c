/*
 * Draws the dropdown's trailing arrow icon, shown as open or closed according to the shared
 * expanded flag.
 */
package com.welbenex.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudienceTrailingIcon(audienceExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = audienceExpanded.value)
}
