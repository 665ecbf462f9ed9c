/*
 * Callback that writes each edited value into the shared surname state.
 */
package com.welbenex.app.ui.screens

import androidx.compose.runtime.MutableState

private class SurnameChangeHandler(private val surnameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        surnameState.value = value
    }
}
