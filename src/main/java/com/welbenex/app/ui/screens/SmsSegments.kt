/*
 * Counts SMS parts from the text's length and character set.
 */
package com.welbenex.app.ui.screens

/**
 * Number of SMS parts the text needs. Plain ASCII text fits 160 characters in one part and 153 in
 * each part of a longer message; any other character makes the message Unicode, with 70 and 67.
 * An empty text needs no part.
 */
fun smsSegments(text: String): Int {
    val ascii = text.all { it.code < 128 }
    val single = if (ascii) 160 else 70
    val part = if (ascii) 153 else 67
    // Ceiling division: 161 ASCII characters give (161 + 152) / 153 = 2 parts.
    return when {
        text.isEmpty() -> 0
        text.length <= single -> 1
        else -> (text.length + part - 1) / part
    }
}
