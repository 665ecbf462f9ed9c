/*
 * Like the member handler, this sets only the selected person id.
 */
package com.welbenex.app

fun NewConvertSelectHandler(selectedPersonId: androidx.compose.runtime.MutableState<Int?>) =
    { id: Int -> selectedPersonId.value = id }
