/*
 * Renders the red confirm button of the logout confirmation. Pressing it hides the confirmation,
 * stores a logged-out flag in shared preferences, opens the public radio screen and finishes the
 * current activity.
 */
package com.welbenex.app

import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welbenex.app.ui.theme.ErrorRed

@Composable
fun LogoutButton(
    prefs: SharedPreferences,
    activity: MainActivity,
    showLogoutConfirmation: MutableState<Boolean>
) {
    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing PublicRadioActivity in the
    // task, and finish() closes this one so Back does not return to it.
    Button(
        onClick = {
            showLogoutConfirmation.value = false
            prefs.edit().putBoolean("staff_logged_out", true).apply()
            activity.startActivity(
                Intent(activity, PublicRadioActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            )
            activity.finish()
        },
        colors = ButtonDefaults.buttonColors(containerColor = ErrorRed),
        content = { logoutButtonLabel() }
    )
}

// Label of the logout confirmation's confirm button.
@Composable
fun logoutButtonLabel() {
    Text("Logout")
}
