package com.welbenex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Reads identifier.value during composition, so the icon switches as soon as an "@" is typed or
 * removed.
 */
internal class IdentifierIcon(private val identifier: MutableState<String>) {
    // An identifier containing "@" is treated as an e-mail address, anything else as a phone number
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (identifier.value.contains("@")) {
                Icons.Default.Email
            } else {
                Icons.Default.Phone
            },
            contentDescription = null
        )
    }
}
