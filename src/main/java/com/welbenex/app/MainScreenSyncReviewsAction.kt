/*
 * Drawer handler that switches to the Sync Reviews screen, clears any selected person and then
 * closes the drawer.
 */
package com.welbenex.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainScreenSyncReviewsAction(private val scope: CoroutineScope, private val currentScreen: MutableState<String>, private val selectedPersonId: MutableState<Int?>, private val drawerState: DrawerState) : Function0<Unit> {
  override fun invoke() {
    currentScreen.value = "Sync Reviews"
      // Clearing the selection also disables MainActivity's back handler.
      selectedPersonId.value = null
      // close() suspends, so it must run in a coroutine.
      scope.launch { drawerState.close() }
  }
}
