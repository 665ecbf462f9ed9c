/*
 * Function object that clears the logout confirmation flag, doing the same as the dismiss action.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

class HideLogoutConfirmation(private val showLogoutConfirmation: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLogoutConfirmation.value = false
    }
}
