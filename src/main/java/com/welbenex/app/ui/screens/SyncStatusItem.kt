/*
 * Shows a sync status card with the last successful sync time or a placeholder, any non-blank last
 * error, and a button that starts a sync. The button reads the syncing flag to disable itself,
 * then passes that flag and the conflict and summary states to startSync.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.SyncConflict
import com.welbenex.app.data.repository.SyncSummary
import com.welbenex.app.ui.theme.BgSecondary
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SyncStatusItem(
    summary: SyncSummary,
    scope: CoroutineScope,
    repository: MemberRepository,
    syncing: androidx.compose.runtime.MutableState<Boolean>,
    conflicts: androidx.compose.runtime.MutableState<List<SyncConflict>>,
    summaryState: androidx.compose.runtime.MutableState<SyncSummary?>
) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BgSecondary)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Text("Last successful sync", color = TextPrimary, fontWeight = FontWeight.Bold)
            // A lastSuccessfulAt of 0 or less means no sync has succeeded yet, so 0L shows the
            // placeholder. A positive value is read as epoch milliseconds and formatted in the
            // device's default locale and time zone.
            Text(
                if (summary.lastSuccessfulAt > 0L) DateFormat.getDateTimeInstance().format(Date(summary.lastSuccessfulAt))
                else "Not synchronized yet",
                color = TextSecondary
            )
            // A null or whitespace-only error adds no Text, so the column adds no extra spacing
            // for it.
            summary.lastError?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button stays disabled while syncing.value is true, so a tap cannot call
            // startSync again until that flag is cleared. The label gets the same flag.
            Button(
                onClick = { startSync(scope, repository, syncing, conflicts, summaryState) },
                enabled = !syncing.value,
                colors = ButtonDefaults.buttonColors(containerColor = FacebookBlue)
            ) { SyncButtonLabel(syncing) }
        }
    }
}
