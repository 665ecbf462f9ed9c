/*
 * Renders an empty spacer that is invisible and takes no taps, and its fixed height is its only
 * effect.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Leaves 100dp of scroll room below the last row.
@Composable
fun DashboardFooter() {
    Spacer(modifier = Modifier.height(100.dp))
}
