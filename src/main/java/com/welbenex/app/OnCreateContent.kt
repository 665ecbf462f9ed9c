/*
 * Returns a composable lambda that renders the activity's ResetPasswordScreen.
 */
package com.welbenex.app

import androidx.compose.runtime.Composable

internal fun OnCreateContent(
    activity: ResetPasswordActivity,
): @Composable () -> Unit = {
    activity.ResetPasswordScreen()
}
