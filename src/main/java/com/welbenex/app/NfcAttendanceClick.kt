/*
 * Callable that starts NfcAttendanceActivity from the given activity.
 */
package com.welbenex.app

import android.content.Intent

/** Launches the NFC attendance experience. */
class NfcAttendanceClick(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // The explicit intent names the target activity class directly.
        activity.startActivity(Intent(activity, NfcAttendanceActivity::class.java))
    }
}
