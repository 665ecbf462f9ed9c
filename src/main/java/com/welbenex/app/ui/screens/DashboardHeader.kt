/*
 * Draws the single "Overview" title in the theme's titleMedium style, made bold and recoloured,
 * with 8dp below it before the cards.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbenex.app.ui.theme.TextPrimary

// Heading over the dashboard's count cards.
@Composable
fun DashboardHeader() {
    // The fontWeight and color passed here override the same settings that come from titleMedium.
    Text(
        text = "Overview",
        modifier = Modifier.padding(bottom = 8.dp),
        color = TextPrimary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}
