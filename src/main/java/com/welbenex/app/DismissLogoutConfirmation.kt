/*
 * Function object that hides the logout confirmation by setting its shown flag to false.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

class DismissLogoutConfirmation(private val showLogoutConfirmation: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLogoutConfirmation.value = false
    }
}
