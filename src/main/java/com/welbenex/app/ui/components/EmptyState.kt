/*
 * Stacks a bold title over a secondary subtitle, both centred, with 24dp padding on every side.
 */
package com.welbenex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary

// Centred message shown where a list has nothing to show.
@Composable
fun EmptyState(
    title: String,
    subtitle: String,
) {
    // CenterHorizontally centres each Text box within the full width, and TextAlign.Center then
    // centres wrapped lines inside each box, so long text stays centred too.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = TextPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(subtitle, color = TextSecondary, textAlign = TextAlign.Center)
    }
}
