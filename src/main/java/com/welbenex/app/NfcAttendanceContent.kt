package com.welbenex.app

import androidx.compose.runtime.Composable

/** Content block that renders the activity's attendance screen. */
private class NfcAttendanceContent(private val activity: NfcAttendanceActivity) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() = activity.NfcAttendanceScreen()
}
