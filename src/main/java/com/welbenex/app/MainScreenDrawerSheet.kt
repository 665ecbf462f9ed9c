/*
 * Wraps the main screen's drawer in a square-cornered Material 3 modal sheet with the BgSecondary
 * background. It passes every constructor value, in the same order, to MainScreenDrawerContent,
 * which builds the drawer body. The instance holds no state of its own. The mutable states, drawer
 * state and coroutine scope it receives are shared with the rest of the main screen, so changes
 * made inside the drawer show up there.
 */
package com.welbenex.app

import android.content.SharedPreferences
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.welbenex.app.ui.theme.BgSecondary
import kotlinx.coroutines.CoroutineScope

/** Drawer sheet of the main screen; delegates its body to [MainScreenDrawerContent]. */
class MainScreenDrawerSheet(
    private val prefs: SharedPreferences,
    private val isAdmin: Boolean,
    private val currentScreenState: MutableState<String>,
    private val scope: CoroutineScope,
    private val selectedPersonIdState: MutableState<Int?>,
    private val drawerState: DrawerState,
    private val activity: MainActivity,
    private val showLogoutConfirmationState: MutableState<Boolean>,
) {
    /**
     * An operator invoke lets callers use an instance as if it were a composable function call.
     */
    @Composable
    operator fun invoke() {
        ModalDrawerSheet(
            drawerShape = RoundedCornerShape(0.dp),
            drawerContainerColor = BgSecondary,
            content = {
                MainScreenDrawerContent(
                    prefs,
                    isAdmin,
                    currentScreenState,
                    scope,
                    selectedPersonIdState,
                    drawerState,
                    activity,
                    showLogoutConfirmationState,
                )
            },
        )
    }
}
