/*
 * Builds the top app bar, with a title that depends on completingReset and a back button that
 * finishes the activity in the navigation slot.
 */
package com.welbenex.app

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ResetPasswordTopBar(completingReset: Boolean, activity: ResetPasswordActivity) {
    TopAppBar(
        title = { ResetPasswordTopBarTitle(completingReset) },
        navigationIcon = { BackIconButton(activity) }
    )
}
