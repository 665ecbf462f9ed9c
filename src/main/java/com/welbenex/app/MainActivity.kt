/*
 * Starts the app's main flow. onCreate reads the stored role and sends Scan Managers straight to
 * the NFC attendance activity. Other users go on: background sync is scheduled, notifications are
 * registered, and one coroutine flushes pending writes and then preloads offline data before the
 * Compose UI is set. MainScreen keeps its navigation and dialog state in remembered MutableStates
 * and passes them to the drawer, scaffold and dialogs, which all read and change the same objects.
 * openWebAdmin builds a browser URL from the API base URL.
 */
package com.welbenex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.welbenex.app.api.ApiClient
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.ui.screens.AddPersonDialog
import com.welbenex.app.ui.theme.NtcAppTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Route Scan Managers to the NFC attendance Activity.
        val prefs = getSharedPreferences("ntc_prefs", MODE_PRIVATE)
        // A missing role becomes "", which matches neither "Scan Manager" nor "Admin", so that
        // user gets the normal main screen as a non-admin.
        val role  = prefs.getString("user_role", "") ?: ""
        if (role.equals("Scan Manager", ignoreCase = true)) {
            startActivity(Intent(this, NfcAttendanceActivity::class.java))
            // finish() plus return keeps this activity out of the back stack and skips the sync,
            // notification and UI setup below.
            finish()
            return
        }

        // Schedule the background sync work.
        val repository = MemberRepository.getInstance(this)
        repository.schedulePendingSync()

        // Register for notifications
        NotificationRegistration.register(this)

        // lifecycleScope cancels this work when the activity is destroyed. Both calls run in one
        // coroutine, so preloading starts only after processPendingActionsIfOnline returns.
        lifecycleScope.launch {
            // Flush any pending offline writes
            repository.processPendingActionsIfOnline()
            // Then refresh the offline copies of the lists, dashboard and categories
            PreloadOfflineDataAction(repository).run()
        }

        setContent {
            NtcAppTheme {
                MainScreen()
            }
        }
    }

    @Composable
    fun MainScreen() {
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        // Holds a screen label rather than an id; the add-person dialog below also maps this label
        // to a category.
        val currentScreen = remember { mutableStateOf("Dashboard") }
        val selectedPersonId = remember { mutableStateOf<Int?>(null) }
        val showAddPersonDialog = remember { mutableStateOf(false) }
        val showLogoutConfirmation = remember { mutableStateOf(false) }
        // A counter that changes on every save, passed as refreshToken so the person list can
        // notice a new entry.
        val personListRefreshKey = remember { mutableStateOf(0) }
        // The role is re-read on each recomposition, but nothing here triggers recomposition when
        // the preference changes.
        val prefs = getSharedPreferences("ntc_prefs", MODE_PRIVATE)
        val userRole = prefs.getString("user_role", "") ?: ""
        val isAdmin = userRole.equals("Admin", ignoreCase = true)

        // Intercept device back button/gesture
        BackHandler(enabled = selectedPersonId.value != null) {
            selectedPersonId.value = null
        }

        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                MainScreenDrawerSheet(prefs, isAdmin, currentScreen, scope, selectedPersonId, drawerState, this, showLogoutConfirmation)()
            }
        ) {
            MainScreenScaffoldContent(
                selectedPersonId = selectedPersonId,
                currentScreen = currentScreen,
                scope = scope,
                drawerState = drawerState,
                isAdmin = isAdmin,
                activity = this,
                showAddDialog = showAddPersonDialog,
                refreshToken = personListRefreshKey
            )
        }

        if (showAddPersonDialog.value) {
            // For example, "Visitors" gives "visitors", while "Dashboard" or any other label falls
            // back to "members".
            val categoryType = when (currentScreen.value) {
                "Visitors" -> "visitors"
                "New Converts" -> "new_converts"
                else -> "members"
            }
            AddPersonDialog(
                scope = scope,
                type = categoryType,
                onDismiss = { showAddPersonDialog.value = false },
                onSaved = {
                    showAddPersonDialog.value = false
                    personListRefreshKey.value = personListRefreshKey.value + 1
                }
            )
        }

        if (showLogoutConfirmation.value) {
            androidx.compose.material3.AlertDialog(
                onDismissRequest = { showLogoutConfirmation.value = false },
                confirmButton = { LogoutButton(prefs, this, showLogoutConfirmation) },
                dismissButton = { LogoutConfirmationDismissButton(showLogoutConfirmation) { Text("Cancel") }() },
                icon = { AlertDialogIcon() },
                title = { AlertDialogTitle() },
                text = { AlertDialogText() },
            )
        }
    }

    /**
     * Opens a page of the web admin in the browser. The admin lives at the API base URL without
     * its "api/" part; path is appended to that.
     */
    fun openWebAdmin(path: String) {
        // removeSuffix strips only an exact trailing "api/": a base ending ".../api/" with path
        // "members" gives ".../members", while a base ending in "api" with no slash is kept whole.
        val adminUrl = ApiClient.baseUrl.removeSuffix("api/") + path
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adminUrl)))
    }
}
