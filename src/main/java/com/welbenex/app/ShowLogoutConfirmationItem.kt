/*
 * Click handler: starts closing the navigation drawer and sets the shared flag that asks for
 * logout confirmation.
 */
package com.welbenex.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowLogoutConfirmationItem(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showLogoutConfirmation: MutableState<Boolean>
) : () -> Unit {

    override fun invoke(): Unit {
        scope.launch {
            drawerState.close()
        }
        // Set right after launch returns, so the flag turns true before the drawer finishes
        // closing.
        showLogoutConfirmation.value = true
    }

}
