package com.welbenex.app.ui.components

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Read-only date field: the date is chosen through the picker dialog and reported as yyyy-MM-dd.
@Composable
fun NtcDatePickerField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
) {
    val context = LocalContext.current
    // A blank or unparseable value leaves the picker on today.
    val initial = remember(value) {
        Calendar.getInstance().apply {
            runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value) }
                .getOrNull()?.let { time = it }
        }
    }
    fun open() = DatePickerDialog(
        context,
        { _, y, m, d -> onValueChange("%04d-%02d-%02d".format(Locale.US, y, m + 1, d)) },
        initial.get(Calendar.YEAR),
        initial.get(Calendar.MONTH),
        initial.get(Calendar.DAY_OF_MONTH)
    ).show()
    OutlinedTextField(
        value = value,
        onValueChange = {},
        readOnly = true,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text("YYYY-MM-DD") },
        leadingIcon = {
            IconButton(onClick = ::open) {
                Icon(Icons.Default.DateRange, contentDescription = "Choose $label")
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}
