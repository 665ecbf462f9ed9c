/*
 * A no-argument click handler: starts closing the navigation drawer, then opens
 * NfcAttendanceActivity from the given MainActivity.
 */
package com.welbenex.app

import android.content.Intent
import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenNfcAttendanceItem(
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val drawerState: DrawerState
) : () -> Unit {

    override fun invoke(): Unit {
        scope.launch {
            drawerState.close()
        }
        // launch returns at once, so the activity starts while the drawer is still closing.
        activity.startActivity(Intent(activity, NfcAttendanceActivity::class.java))
    }

}
