/*
 * Draws the dashboard list's error card: a fixed heading, the given error or a connection hint,
 * and a retry button. The card keeps no state of its own. onRetry goes straight to the button, so
 * what a retry does, and whether the card stays shown, is decided by the caller.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Error card for the dashboard list, shown when a load finished with no data. A null error falls
 * back to a generic connection hint.
 */
@Composable
fun LoadErrorItem(error: String?, onRetry: () -> Unit) {
    // errorContainer with onErrorContainer text is Material's paired error palette, which keeps
    // contrast in both light and dark themes.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Dashboard unavailable",
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The fallback applies only to null; any non-null error text is shown as it is.
            Text(
                text = error ?: "Check your connection and try again.",
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Button(onClick = onRetry, content = ComposableSingletonsDashboardScreenKt.retryLabel)
        }
    }
}
