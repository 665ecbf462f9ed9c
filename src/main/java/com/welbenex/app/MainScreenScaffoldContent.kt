/*
 * Lays out the main signed-in screen as a scaffold with a top bar, bottom navigation and a
 * floating action button around a body chosen from shared state. The body shows a person's detail
 * when selectedPersonId is set, and otherwise the screen named by currentScreen. The same
 * MutableState objects are handed to the bars, the FAB and the select handlers, so a change made
 * in any of them recomposes this body. refreshToken is passed on as its plain value, so
 * incrementing it gives the lists and the dashboard a new input.
 */
package com.welbenex.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.welbenex.app.ui.screens.DashboardContent
import com.welbenex.app.ui.screens.DetailScreenContent
import com.welbenex.app.ui.screens.ListContent
import com.welbenex.app.ui.screens.ProfileScreen
import com.welbenex.app.ui.screens.SmsRequestScreen
import com.welbenex.app.ui.screens.SyncConflictScreen
import com.welbenex.app.ui.theme.BgPrimary
import kotlinx.coroutines.CoroutineScope

@Composable
fun MainScreenScaffoldContent(
    selectedPersonId: MutableState<Int?>,
    currentScreen: MutableState<String>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    isAdmin: Boolean,
    activity: MainActivity,
    showAddDialog: MutableState<Boolean>,
    refreshToken: MutableState<Int>
) {
    // The trailing () calls the value that MainScreenTopBar returns, inside the topBar slot.
    Scaffold(
        containerColor = BgPrimary,
        topBar = { MainScreenTopBar(selectedPersonId, currentScreen, scope, drawerState)() },
        bottomBar = { MainScreenNavigationBar(isAdmin, activity, currentScreen, selectedPersonId) },
        floatingActionButton = { MainScreenFab(selectedPersonId, currentScreen, showAddDialog) }
    ) { padding ->
        Surface(modifier = Modifier.padding(padding).fillMaxSize(), color = BgPrimary) {
            // A selected person shows its detail view instead of the current screen
            if (selectedPersonId.value != null) {
                // Maps the screen name to a table key: "Visitors" to visitors, "New Converts" to
                // new_converts, and any other screen, Dashboard included, to members. The !! holds
                // because of the null check just above, and remember keeps one refresh action
                // across recompositions.
                DetailScreenContent(scope, if (currentScreen.value == "Visitors") "visitors" else if (currentScreen.value == "New Converts") "new_converts" else "members", selectedPersonId.value!!, remember { MainScreenRefreshAction(selectedPersonId, refreshToken) })
            } else {
                // Any screen name not listed here leaves the body empty.
                when (currentScreen.value) {
                    "Members" -> ListContent("members", refreshToken.value, remember { MemberSelectHandler(selectedPersonId) })
                    "Visitors" -> ListContent("visitors", refreshToken.value, remember { VisitorSelectHandler(selectedPersonId) })
                    "New Converts" -> ListContent("new_converts", refreshToken.value, remember { NewConvertSelectHandler(selectedPersonId) })
                    "Dashboard" -> DashboardContent(scope, refreshToken.value, remember { MainScreenMembersSelect(currentScreen, selectedPersonId) })
                    "Sync Reviews" -> SyncConflictScreen()
                    "SMS Requests" -> SmsRequestScreen()
                    "Profile" -> ProfileScreen()
                }
            }
        }
    }
}
