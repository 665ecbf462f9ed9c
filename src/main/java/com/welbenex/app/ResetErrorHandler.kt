/*
 * Sets the shared error state to the given message; null clears it.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class ResetErrorHandler(private val error: MutableState<String?>) : (String?) -> Unit {
    override fun invoke(message: String?) {
        error.value = message
    }
}
