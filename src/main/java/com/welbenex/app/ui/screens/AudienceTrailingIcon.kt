package com.welbenex.app.ui.screens

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The arrow shows whether the audience dropdown is currently expanded.
 */
@Composable
fun AudienceTrailingIcon(audienceExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = audienceExpanded.value)
}
