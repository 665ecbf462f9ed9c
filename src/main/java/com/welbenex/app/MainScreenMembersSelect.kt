/*
 * Builds an id callback that switches to Members and selects that person.
 */
package com.welbenex.app

fun MainScreenMembersSelect(
    currentScreen: androidx.compose.runtime.MutableState<String>,
    selectedPersonId: androidx.compose.runtime.MutableState<Int?>
) = { id: Int ->
    currentScreen.value = "Members"
    selectedPersonId.value = id
}
