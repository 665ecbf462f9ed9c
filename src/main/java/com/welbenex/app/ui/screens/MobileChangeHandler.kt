/*
 * Callback that stores each edited value into the shared mobile-number state.
 */
package com.welbenex.app.ui.screens

import androidx.compose.runtime.MutableState

private class MobileChangeHandler(private val mobileState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        mobileState.value = value
    }
}
