/*
 * Click handler: sets the shared screen state to "SMS Requests", clears the selected person id,
 * then closes the navigation drawer.
 */
package com.welbenex.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectSmsRequestsItem(
    private val scope: CoroutineScope,
    private val currentScreen: MutableState<String>,
    private val selectedPersonId: MutableState<Int?>,
    private val drawerState: DrawerState
) : () -> Unit {

    override fun invoke(): Unit {
        currentScreen.value = "SMS Requests"
        selectedPersonId.value = null
        // close() suspends, so it runs in a coroutine; the state writes above do not wait for it.
        scope.launch {
            drawerState.close()
        }
    }

}
