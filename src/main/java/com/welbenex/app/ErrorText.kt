package com.welbenex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbenex.app.ui.theme.ErrorRed

/**
 * Shows one message across the full width in ErrorRed, padded 16dp on every side.
 */
@Composable
internal fun ErrorText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        color = ErrorRed
    )
}
