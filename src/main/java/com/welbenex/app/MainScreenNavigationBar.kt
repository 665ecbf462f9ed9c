/*
 * Draws the bottom bar, where the tabs write the shared screen name and clear the selected person,
 * while Admin and More call the activity instead.
 */
package com.welbenex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welbenex.app.ui.theme.BgSecondary

@Composable
fun MainScreenNavigationBar(
    isAdmin: Boolean,
    activity: MainActivity,
    currentScreen: androidx.compose.runtime.MutableState<String>,
    selectedPersonId: androidx.compose.runtime.MutableState<Int?>
) {
    NavigationBar(containerColor = BgSecondary) {
        // A tab shows as selected only when its screen is current and no person is open, so while
        // a person is shown no tab is highlighted.
        NavigationBarItem(
            selected = currentScreen.value == "Dashboard" && selectedPersonId.value == null,
            onClick = {
                currentScreen.value = "Dashboard"
                selectedPersonId.value = null
            },
            icon = { Icon(Icons.Default.Home, null) },
            label = { Text("Overview") }
        )
        // Tapping Flock while a person is open goes back to the Members list, because the
        // selection is reset to null.
        NavigationBarItem(
            selected = currentScreen.value == "Members" && selectedPersonId.value == null,
            onClick = {
                currentScreen.value = "Members"
                selectedPersonId.value = null
            },
            icon = { Icon(Icons.Default.Group, null) },
            label = { Text("Flock") }
        )
        // Admin appears only for admins; like More, it is never marked selected and leaves the
        // shared screen state unchanged.
        if (isAdmin) {
            NavigationBarItem(
                selected = false,
                onClick = { activity.openWebAdmin("") },
                icon = { Icon(Icons.Default.ManageAccounts, null) },
                label = { Text("Admin") }
            )
        }
        // More is shown to every user and calls openWebAdmin with the same argument as Admin.
        NavigationBarItem(
            selected = false,
            onClick = { activity.openWebAdmin("") },
            icon = { Icon(Icons.Default.Language, null) },
            label = { Text("More") }
        )
        // Like Overview and Flock, Profile resets the selection, so its highlight can turn on at
        // once.
        NavigationBarItem(
            selected = currentScreen.value == "Profile" && selectedPersonId.value == null,
            onClick = {
                currentScreen.value = "Profile"
                selectedPersonId.value = null
            },
            icon = { Icon(Icons.Default.AccountCircle, null) },
            label = { Text("Profile") }
        )
    }
}
