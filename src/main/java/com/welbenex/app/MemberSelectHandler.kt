/*
 * Returns a callback that stores a given id as the selected person.
 */
package com.welbenex.app

fun MemberSelectHandler(selectedPersonId: androidx.compose.runtime.MutableState<Int?>) =
    { id: Int -> selectedPersonId.value = id }
