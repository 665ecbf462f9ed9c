/*
 * Closes the add dialog and increments the refresh token, so anything reading that token sees a
 * new value.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

class CloseAddDialogAndRefresh(
    private val showAddDialog: MutableState<Boolean>,
    private val refreshToken: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        showAddDialog.value = false
        refreshToken.value++
    }
}
