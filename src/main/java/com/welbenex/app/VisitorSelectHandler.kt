/*
 * Sets only the selected id, and the screen name stays unchanged.
 */
package com.welbenex.app

fun VisitorSelectHandler(selectedPersonId: androidx.compose.runtime.MutableState<Int?>) =
    { id: Int -> selectedPersonId.value = id }
