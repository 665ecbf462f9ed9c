/*
 * Builds the reset button's row content from the screen's flags. It reads both states on each
 * recomposition, so the label follows them.
 */
package com.welbenex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Button label of the reset screen: a spinner while a call runs, otherwise the step's action. Once
 * instructions are sent the request form's label says so.
 */
internal fun ResetPasswordButtonContent(
    completingReset: Boolean,
    loadingState: MutableState<Boolean>,
    instructionsSentState: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    if (loadingState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = when {
                completingReset -> "Reset password"
                instructionsSentState.value -> "Instructions sent"
                else -> "Send reset instructions"
            }
        )
    }
}
