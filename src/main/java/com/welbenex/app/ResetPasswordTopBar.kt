package com.welbenex.app

import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * Title follows completingReset; the back arrow always finishes the activity.
 */
@Composable
internal fun ResetPasswordTopBar(completingReset: Boolean, activity: ResetPasswordActivity) {
    TopAppBar(
        title = { ResetPasswordTopBarTitle(completingReset) },
        navigationIcon = { BackIconButton(activity) }
    )
}
