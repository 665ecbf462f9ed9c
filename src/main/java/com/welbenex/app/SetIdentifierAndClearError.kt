/*
 * Stores the identifier text exactly as typed and clears the shared error, so editing dismisses
 * old messages.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class SetIdentifierAndClearError(
    private val identifier: MutableState<String>,
    private val error: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        identifier.value = value
        error.value = null
    }
}
