/*
 * Renders a card titled "This month" with three label-and-count rows taken from the dashboard
 * metrics. Each row goes through the private DashboardActivityLine helper, which puts the label at
 * the left edge and the count at the right.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbenex.app.api.DashboardResponse
import com.welbenex.app.ui.theme.BgSecondary
import com.welbenex.app.ui.theme.SuccessGreen
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary

/**
 * This month's new members, visitors and converts, one line each.
 */
@Composable
fun DashboardActivity(dashboard: DashboardResponse) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BgSecondary),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("This month", color = TextPrimary, fontWeight = FontWeight.Bold)
            // Counts are shown as given, with no formatting, so 0 prints "0" and 1200 prints
            // "1200".
            DashboardActivityLine("New members", dashboard.metrics.new_members_this_month)
            DashboardActivityLine("New visitors", dashboard.metrics.new_visitors_this_month)
            DashboardActivityLine("New converts", dashboard.metrics.new_converts_this_month)
        }
    }
}

@Composable
private fun DashboardActivityLine(label: String, count: Int) {
    // SpaceBetween pushes the two texts to opposite ends of the full-width row, so the counts line
    // up on the right whatever the label length.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = TextSecondary)
        // The count is drawn in bold green, which sets it apart from the secondary-colour label.
        Text(count.toString(), color = SuccessGreen, fontWeight = FontWeight.Bold)
    }
}
