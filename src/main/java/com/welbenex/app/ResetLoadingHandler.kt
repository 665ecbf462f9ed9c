/*
 * Writes each received loading flag into the shared loading state.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class ResetLoadingHandler(private val loading: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        loading.value = value
    }
}
