/*
 * Holds the notifications screen's icons, button labels, loading bar and spacer as composable
 * lambdas, each built once when the object initializes and reused wherever the field is read. The
 * receiver type of each lambda decides where it can go: RowScope lambdas fit row content such as
 * button slots, LazyItemScope lambdas fit lazy list items, and plain lambdas fit anywhere.
 */
package com.welbenex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the AppNotificationsActivity screen.
 */
object `ComposableSingletons$AppNotificationsActivityKt` {

    /**
     * The "Back" description is the text accessibility services announce for this icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back")
    }

    internal val preferencesIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Settings, contentDescription = "Notification preferences")
    }

    /**
     * With no progress value, this indicator animates indefinitely across the full width of the
     * list item.
     */
    internal val loadingRow: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    /**
     * Adds a fixed 12dp gap, for example after the last list item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    /**
     * A null description marks the icon as decorative, so screen readers skip it. The onPrimary
     * tint comes from the current MaterialTheme and is meant to contrast with a primary-coloured
     * surface.
     */
    internal val notificationIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Notifications,
            contentDescription = null,
            modifier = Modifier.padding(12.dp),
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val notNowLabel: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }
}
