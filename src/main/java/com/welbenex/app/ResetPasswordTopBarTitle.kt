/*
 * Top bar title of the reset screen, switched by the same completingReset flag that picks the
 * form.
 */
package com.welbenex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "New password" while completing the reset, "Forgot password" while requesting it.
 */
@Composable
internal fun ResetPasswordTopBarTitle(completingReset: Boolean) {
    Text(if (completingReset) "New password" else "Forgot password")
}
