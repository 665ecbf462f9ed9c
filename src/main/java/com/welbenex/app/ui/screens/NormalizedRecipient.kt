/*
 * Reduces a typed phone number to the digits the SMS body sends, adding a country code where one
 * applies.
 */
package com.welbenex.app.ui.screens

// Examples: "5812 3456" gives "+26658123456", "+27 82 123 4567" gives "+27821234567",
// "082-123" gives "082123". An empty phone gives "".
fun normalizedRecipient(phone: String): String {
    val digits = phone.filter { it.isDigit() }
    // Eight digits are treated as a local Lesotho number.
    return when {
        // This case is checked first, so "+1234 5678" also becomes "+26612345678".
        digits.length == 8 -> "+266$digits"
        phone.startsWith("+") -> "+$digits"
        else -> digits
    }
}
