/*
 * Copies each loading flag it receives into the shared loading state.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class RequestLoadingHandler(private val loading: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        loading.value = value
    }
}
