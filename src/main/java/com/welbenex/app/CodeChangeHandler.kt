package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class CodeChangeHandler(
    private val code: MutableState<String>,
    private val error: MutableState<String?>
) : (String) -> Unit {
    // Keeps only digits, at most six of them
    override fun invoke(value: String) {
        // "12-34 5678" keeps digits "12345678", then take(6) stores "123456".
        code.value = value.filter(Char::isDigit).take(6)
        error.value = null
    }
}
