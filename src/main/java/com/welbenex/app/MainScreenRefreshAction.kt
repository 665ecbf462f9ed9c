/*
 * Returns an action that clears the selection and increments the refresh counter.
 */
package com.welbenex.app

fun MainScreenRefreshAction(
    selectedPersonId: androidx.compose.runtime.MutableState<Int?>,
    refreshToken: androidx.compose.runtime.MutableState<Int>
) = {
    selectedPersonId.value = null
    refreshToken.value += 1
}
