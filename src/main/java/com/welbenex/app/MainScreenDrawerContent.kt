/*
 * Builds the contents of the main screen's navigation drawer inside a Compose column: a header
 * with the stored user name and email, a list of entries, and a logout entry pinned to the bottom.
 * Entries work in one of two ways. In-screen entries write a screen key into currentScreen, clear
 * selectedPersonId and close the drawer. The other entries launch the drawer close and then start
 * a separate activity from the given MainActivity. An in-screen entry's highlight comes from
 * comparing currentScreen with its key on each recomposition, so the caller owns all navigation
 * state through the MutableState parameters.
 */
package com.welbenex.app

import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbenex.app.ui.components.DrawerHeader
import com.welbenex.app.ui.theme.BgTertiary
import com.welbenex.app.ui.theme.ErrorRed
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared as a ColumnScope extension so that the bottom Spacer can use weight, which means it
 * must be called from inside a Column. Prefs are read on every recomposition, so a changed stored
 * name appears only after the drawer recomposes. drawerState.close() is a suspend call, so each
 * click hands it to scope via launch and returns at once without waiting for the close animation.
 */
@Composable
fun ColumnScope.MainScreenDrawerContent(
        prefs: SharedPreferences,
        isAdmin: Boolean,
        currentScreen: MutableState<String>,
        scope: CoroutineScope,
        selectedPersonId: MutableState<Int?>,
        drawerState: DrawerState,
        activity: MainActivity,
        showLogoutConfirmation: MutableState<Boolean>
) {
    // A missing key gives the default "User", and the elvis also covers a null result from
    // getString, so userName is never null.
    val userName = prefs.getString("user_name", "User") ?: "User"
    // Uses the same pattern with an empty default, so a user with no stored email gets "" passed
    // to DrawerHeader.
    val userEmail = prefs.getString("user_email", "") ?: ""
    DrawerHeader(userName, userEmail)
    Spacer(modifier = Modifier.height(12.dp))

    // Navigation items
    NavigationDrawerItem(
            label = { Text("Dashboard", color = TextPrimary) },
            selected = currentScreen.value == "Dashboard",
            onClick = {
                currentScreen.value = "Dashboard"
                selectedPersonId.value = null
                scope.launch { drawerState.close() }
            },
            icon = { Icon(Icons.Default.Dashboard, contentDescription = null, tint = FacebookBlue) },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            selectedContainerColor = BgTertiary,
                            selectedIconColor = FacebookBlue,
                            selectedTextColor = FacebookBlue,
                            unselectedTextColor = TextPrimary
                    )
    )
    // The key "Members" is both the value written on click and the value the selection test
    // compares against. The two strings must stay identical, or the item will navigate but never
    // highlight.
    NavigationDrawerItem(
            label = { Text("Members", color = TextPrimary) },
            selected = currentScreen.value == "Members",
            onClick = {
                currentScreen.value = "Members"
                selectedPersonId.value = null
                scope.launch { drawerState.close() }
            },
            icon = { Icon(Icons.Default.People, contentDescription = null, tint = FacebookBlue) },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            selectedContainerColor = BgTertiary,
                            selectedIconColor = FacebookBlue,
                            selectedTextColor = FacebookBlue,
                            unselectedTextColor = TextPrimary
                    )
    )
    // Icon is given an explicit tint, which takes precedence over the content color the drawer
    // item provides. So this icon stays FacebookBlue whether or not the item is selected, and
    // selectedIconColor has no visible effect on it.
    NavigationDrawerItem(
            label = { Text("Visitors", color = TextPrimary) },
            selected = currentScreen.value == "Visitors",
            onClick = {
                currentScreen.value = "Visitors"
                selectedPersonId.value = null
                scope.launch { drawerState.close() }
            },
            icon = {
                Icon(
                        Icons.Default.PersonAdd,
                        contentDescription = null,
                        tint = FacebookBlue
                )
            },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            selectedContainerColor = BgTertiary,
                            selectedIconColor = FacebookBlue,
                            selectedTextColor = FacebookBlue,
                            unselectedTextColor = TextPrimary
                    )
    )
    // The key contains a space and is matched as one exact string, so the screen owner must use
    // "New Converts" with the same spelling and case.
    NavigationDrawerItem(
            label = { Text("New Converts", color = TextPrimary) },
            selected = currentScreen.value == "New Converts",
            onClick = {
                currentScreen.value = "New Converts"
                selectedPersonId.value = null
                scope.launch { drawerState.close() }
            },
            icon = { Icon(Icons.Default.Groups, contentDescription = null, tint = FacebookBlue) },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            selectedContainerColor = BgTertiary,
                            selectedIconColor = FacebookBlue,
                            selectedTextColor = FacebookBlue,
                            unselectedTextColor = TextPrimary
                    )
    )
    // User management is composed only for admins. When isAdmin is false the item is absent from
    // the column entirely, not just disabled.
    if (isAdmin) {
        // Opens UserManagementActivity and leaves currentScreen and selectedPersonId untouched, so
        // selected is fixed at false. On returning from that activity, the same screen and
        // selected person are still shown.
        NavigationDrawerItem(
                label = { Text("User Management", color = TextPrimary) },
                selected = false,
                onClick = {
                    scope.launch { drawerState.close() }
                    val intent = Intent(activity, UserManagementActivity::class.java)
                    activity.startActivity(intent)
                },
                icon = {
                    Icon(
                            Icons.Default.ManageAccounts,
                            contentDescription = null,
                            tint = TextPrimary
                    )
                },
                colors =
                        NavigationDrawerItemDefaults.colors(
                                unselectedIconColor = TextPrimary,
                                unselectedTextColor = TextPrimary
                        )
        )
    }
    // The label says "Messages", but the key written and compared is "Profile". This entry
    // therefore highlights whenever currentScreen is "Profile", whichever code set it.
    NavigationDrawerItem(
            label = { Text("Messages", color = TextPrimary) },
            selected = currentScreen.value == "Profile",
            onClick = {
                currentScreen.value = "Profile"
                selectedPersonId.value = null
                scope.launch { drawerState.close() }
            },
            icon = { Icon(Icons.Default.Message, contentDescription = null, tint = FacebookBlue) },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            selectedContainerColor = BgTertiary,
                            selectedIconColor = FacebookBlue,
                            selectedTextColor = FacebookBlue,
                            unselectedTextColor = TextPrimary
                    )
    )
    // Standard in-screen entry. Clearing selectedPersonId here, as in the other in-screen entries,
    // means the screen reached through the drawer starts with no person selected.
    NavigationDrawerItem(
            label = { Text("SMS Requests", color = TextPrimary) },
            selected = currentScreen.value == "SMS Requests",
            onClick = {
                currentScreen.value = "SMS Requests"
                selectedPersonId.value = null
                scope.launch { drawerState.close() }
            },
            icon = { Icon(Icons.Default.Sms, contentDescription = null, tint = FacebookBlue) },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            selectedContainerColor = BgTertiary,
                            selectedIconColor = FacebookBlue,
                            selectedTextColor = FacebookBlue,
                            unselectedTextColor = TextPrimary
                    )
    )
    // Shown to all users, unlike user management. Because launch does not block, startActivity
    // runs while the drawer is still animating closed, rather than after the close finishes.
    NavigationDrawerItem(
            label = { Text("Radio Stream", color = TextPrimary) },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                val intent = Intent(activity, PublicRadioActivity::class.java)
                activity.startActivity(intent)
            },
            icon = {
                Icon(
                        Icons.Default.Headphones,
                        contentDescription = null,
                        tint = TextPrimary
                )
            },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            unselectedIconColor = TextPrimary,
                            unselectedTextColor = TextPrimary
                    )
    )

    // Notifications hub
    NavigationDrawerItem(
            label = { Text("Notifications", color = TextPrimary) },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                val intent = Intent(activity, AppNotificationsActivity::class.java)
                activity.startActivity(intent)
            },
            icon = {
                Icon(
                        Icons.Default.Notifications,
                        contentDescription = null,
                        tint = TextPrimary
                )
            },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            unselectedIconColor = TextPrimary,
                            unselectedTextColor = TextPrimary
                    )
    )
    // NFC attendance is a separate activity, opened through OpenNfcAttendanceItem.
    NavigationDrawerItem(
            label = { Text("NFC Attendance", color = TextPrimary) },
            selected = false,
            onClick = OpenNfcAttendanceItem(scope, activity, drawerState),
            icon = {
                Icon(
                        Icons.Default.Nfc,
                        contentDescription = null,
                        tint = TextPrimary
                )
            },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            unselectedIconColor = TextPrimary,
                            unselectedTextColor = TextPrimary
                    )
    )
    // Last in-screen entry before the bottom spacer. Its key "Sync Reviews" follows the same
    // exact-match rule as the other in-screen keys.
    NavigationDrawerItem(
            label = { Text("Sync Reviews", color = TextPrimary) },
            selected = currentScreen.value == "Sync Reviews",
            onClick = {
                currentScreen.value = "Sync Reviews"
                selectedPersonId.value = null
                scope.launch { drawerState.close() }
            },
            icon = { Icon(Icons.Default.Sync, contentDescription = null, tint = FacebookBlue) },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            selectedContainerColor = BgTertiary,
                            selectedIconColor = FacebookBlue,
                            selectedTextColor = FacebookBlue,
                            unselectedTextColor = TextPrimary
                    )
    )

    // Weight 1f claims all the height left in the column and pushes Logout to the bottom; if the
    // entries already fill the height, the spacer gets zero. The Logout entry below does not log
    // out itself. It closes the drawer and sets showLogoutConfirmation to true, leaving the actual
    // logout to whatever reads that flag.
    Spacer(modifier = Modifier.weight(1f))

    // Logout
    NavigationDrawerItem(
            label = { Text("Logout", color = ErrorRed) },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                showLogoutConfirmation.value = true
            },
            icon = { Icon(Icons.Default.Logout, contentDescription = null, tint = ErrorRed) },
            colors =
                    NavigationDrawerItemDefaults.colors(
                            unselectedIconColor = ErrorRed,
                            unselectedTextColor = ErrorRed
                    )
    )
}
