/*
 * Reads the syncing flag that startSync sets and clears, so the label recomposes with each change.
 */
package com.welbenex.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Swaps the sync button's label while a sync runs.
 */
@Composable
fun SyncButtonLabel(syncing: MutableState<Boolean>) {
    Text(if (syncing.value) "Working..." else "Retry sync")
}
