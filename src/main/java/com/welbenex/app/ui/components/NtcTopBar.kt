/*
 * Builds a Material 3 top app bar whose title stacks two lines: the subtitle argument as the large
 * heading and a smaller "name · role" line under it. The back arrow only calls onBack, so
 * navigation is left to the caller.
 */
package com.welbenex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welbenex.app.ui.theme.BgPrimary
import com.welbenex.app.ui.theme.TextSecondary

// Top bar of a staff screen: the screen's name over who is signed in, with a back button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NtcTopBar(
    userName: String,
    role: String,
    subtitle: String,
    onBack: () -> Unit,
) {
    TopAppBar(
        title = {
            Column {
                Text(subtitle, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                // Joined with a middle dot and no checks, so an empty userName yields a line that
                // starts with " · ".
                Text("$userName · $role", color = TextSecondary, fontSize = 12.sp)
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips to point right in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Back")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = BgPrimary),
    )
}
