package com.welbenex.app

/**
 * Returns a handler that opens the given person; currentScreen is left untouched.
 */
fun MainScreenPersonSelect3(selectedPersonId: androidx.compose.runtime.MutableState<Int?>) =
    { id: Int -> selectedPersonId.value = id }
