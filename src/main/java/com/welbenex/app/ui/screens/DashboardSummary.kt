/*
 * Draws the dashboard's branch heading from a DashboardResponse: the name as a bold headline and,
 * under it, the location when there is one.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbenex.app.api.DashboardResponse
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary

/**
 * Branch name over its location. A branch without a location shows the name alone.
 */
@Composable
fun DashboardSummary(dashboard: DashboardResponse) {
    Column(modifier = Modifier.padding(bottom = 16.dp)) {
        Text(
            text = dashboard.branch.name,
            color = TextPrimary,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // takeIf turns a blank location into null, so a location of only spaces shows no second
        // line, the same as no location.
        dashboard.branch.location?.takeIf { it.isNotBlank() }?.let { Text(it, color = TextSecondary) }
    }
}
