/*
 * Writes the given message into the shared error state; null clears it.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class RequestErrorHandler(private val error: MutableState<String?>) : (String?) -> Unit {
    override fun invoke(message: String?) {
        error.value = message
    }
}
