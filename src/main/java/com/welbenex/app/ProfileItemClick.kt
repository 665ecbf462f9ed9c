/*
 * Callable that switches the shared screen state to the Profile section.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

/** Navigates to the Profile section. */
class ProfileItemClick(
    private val currentScreenState: MutableState<String>,
    private val selectedPersonIdState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        currentScreenState.value = "Profile"
        // Resetting the selected id keeps the Details title from overriding the Profile title.
        selectedPersonIdState.value = null
    }
}
