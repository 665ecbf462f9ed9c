/*
 * Stateless composables with no parameters that draw a fixed icon or English string in theme
 * colours, leaving visibility and button actions to whoever places them.
 */
package com.welbenex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.welbenex.app.ui.theme.ErrorRed
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary

// Icon, title and question of the logout confirmation on MainActivity's main screen.

@Composable
fun AlertDialogIcon() {
    // A null contentDescription keeps screen readers from announcing the icon, so the title text
    // carries the meaning.
    Icon(Icons.Default.Logout, contentDescription = null, tint = ErrorRed)
}

@Composable
fun AlertDialogTitle() {
    Text("Logout", color = TextPrimary, fontWeight = FontWeight.Bold)
}

@Composable
fun AlertDialogText() {
    Text("Are you sure you want to log out?", color = TextSecondary)
}
