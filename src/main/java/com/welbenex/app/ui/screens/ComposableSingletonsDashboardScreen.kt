package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the DashboardScreen.
 */
object ComposableSingletonsDashboardScreenKt {

    /**
     * The RowScope receiver matches the content slot of Material buttons.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
