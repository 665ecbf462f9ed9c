/*
 * Function object that hides the add dialog when invoked.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

class HideAddDialog(private val showAddDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAddDialog.value = false
    }
}
