/*
 * Forwards to DatePickerField and reorders the arguments into its label, value, callback order.
 */
package com.welbenex.app.ui.components

import androidx.compose.runtime.Composable
import com.welbenex.app.ui.screens.DatePickerField

// Read-only date field: the date is chosen through the picker dialog and reported as yyyy-MM-dd.
@Composable
fun NtcDatePickerField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
) {
    DatePickerField(label, value, onValueChange)
}
