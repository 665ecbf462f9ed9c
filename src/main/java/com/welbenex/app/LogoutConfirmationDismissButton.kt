/*
 * Draws a Material 3 text button with caller-supplied content; a tap writes false into the shared
 * flag, which is how the logout confirmation gets dismissed.
 */
package com.welbenex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dismiss button of the logout confirmation on MainActivity's main screen.
internal class LogoutConfirmationDismissButton(
    private val showLogoutConfirmation: MutableState<Boolean>,
    private val content: @Composable RowScope.() -> Unit,
) {

    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showLogoutConfirmation.value = false },
            content = content,
        )
    }
}
