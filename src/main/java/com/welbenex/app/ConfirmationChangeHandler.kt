package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class ConfirmationChangeHandler(
    private val confirmation: MutableState<String>,
    private val error: MutableState<String?>
) : (String) -> Unit {
    /**
     * Editing the confirmation also clears the current error message.
     */
    override fun invoke(it: String) {
        confirmation.value = it
        error.value = null
    }
}
