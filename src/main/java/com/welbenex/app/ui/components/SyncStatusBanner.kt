/*
 * Shows a tinted card with up to two lines: an offline notice and a count of queued changes. Each
 * line appears on its own condition, so both can show at once.
 */
package com.welbenex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbenex.app.ui.theme.BgTertiary
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary

// Offline and pending-sync notice; nothing is shown while online with nothing queued.
@Composable
fun SyncStatusBanner(
    showOfflineBanner: Boolean,
    pendingActionCount: Int,
    modifier: Modifier = Modifier,
) {
    // The early return renders nothing at all, and a zero or negative count is treated as nothing
    // queued.
    if (!showOfflineBanner && pendingActionCount <= 0) return
    Card(modifier = modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = BgTertiary)) {
        Column(Modifier.padding(12.dp)) {
            if (showOfflineBanner) {
                Text("Offline: showing saved records", color = TextPrimary, fontWeight = FontWeight.Bold)
            }
            if (pendingActionCount > 0) {
                // Pluralises by hand: 1 gives "1 change waiting to sync" and 3 gives "3 changes
                // waiting to sync".
                Text(
                    "$pendingActionCount change${if (pendingActionCount == 1) "" else "s"} waiting to sync",
                    color = TextSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
