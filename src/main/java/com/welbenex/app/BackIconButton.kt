/*
 * Draws an arrow icon button whose tap finishes the given activity.
 */
package com.welbenex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun BackIconButton(activity: ResetPasswordActivity) {
    // Keyed on activity, remember reuses one FinishAction across recompositions until the activity
    // changes.
    IconButton(onClick = remember(activity) { FinishAction(activity) }) {
        Icon(Icons.Default.ArrowBack, contentDescription = null)
    }
}
