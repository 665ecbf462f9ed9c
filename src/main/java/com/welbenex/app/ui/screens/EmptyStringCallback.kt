/*
 * A string callback that discards every value it receives.
 */
package com.welbenex.app.ui.screens

object EmptyStringCallback : ((String) -> Unit) {
    override fun invoke(value: String) {
        // Intentionally does nothing.
    }
}
