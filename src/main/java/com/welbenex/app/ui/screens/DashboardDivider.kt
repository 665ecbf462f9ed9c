/*
 * Draws a thin divider line followed by the "Recent Members" heading, so the heading always sits
 * just below a separator.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbenex.app.ui.theme.BgTertiary
import com.welbenex.app.ui.theme.TextPrimary

// Separates the counts from the recent members list below it.
@Composable
fun DashboardDivider() {
    Column(modifier = Modifier.padding(bottom = 8.dp)) {
        HorizontalDivider(color = BgTertiary)
        // The 16dp top padding spaces the heading from the divider, and the column's 8dp bottom
        // padding spaces it from the first row.
        Text(
            text = "Recent Members",
            modifier = Modifier.padding(top = 16.dp),
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
