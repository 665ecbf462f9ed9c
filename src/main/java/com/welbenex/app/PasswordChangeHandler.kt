/*
 * Saves the password text exactly as typed, with no filtering, and resets the shared error to
 * null.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class PasswordChangeHandler(
    private val password: MutableState<String>,
    private val error: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        password.value = value
        error.value = null
    }
}
