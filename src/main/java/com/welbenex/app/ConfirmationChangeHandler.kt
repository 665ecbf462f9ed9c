/*
 * Saves the confirmation text exactly as typed and clears the shared error, so any edit dismisses
 * an old message.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class ConfirmationChangeHandler(
    private val confirmation: MutableState<String>,
    private val error: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        confirmation.value = value
        error.value = null
    }
}
