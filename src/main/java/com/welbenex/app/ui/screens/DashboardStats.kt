/*
 * Lays out three stat cards in a row, one per total in the dashboard metrics. Each card is a
 * private DashboardStatCard that shows a large blue number over a grey label.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbenex.app.api.DashboardResponse
import com.welbenex.app.ui.theme.BgSecondary
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextSecondary

/**
 * Total members, visitors and new converts, side by side in equal widths.
 */
@Composable
fun DashboardStats(dashboard: DashboardResponse) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each card gets weight(1f) from the row scope, so the width left after the two 12dp gaps
        // is split in three. For example, a 360dp row leaves 336dp, which gives 112dp per card.
        DashboardStatCard("Members", dashboard.metrics.members, Modifier.weight(1f))
        DashboardStatCard("Visitors", dashboard.metrics.visitors, Modifier.weight(1f))
        DashboardStatCard("New converts", dashboard.metrics.new_converts, Modifier.weight(1f))
    }
}

/**
 * The modifier comes from the caller because weight is only available inside RowScope, so the card
 * cannot set its own width share.
 */
@Composable
private fun DashboardStatCard(label: String, count: Int, modifier: Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BgSecondary),
    ) {
        Column(modifier = Modifier.padding(15.dp)) {
            // The number comes first in headlineMedium and the label follows, so the figure reads
            // as the card's heading.
            Text(text = count.toString(), color = FacebookBlue, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
            Text(text = label, color = TextSecondary)
        }
    }
}
