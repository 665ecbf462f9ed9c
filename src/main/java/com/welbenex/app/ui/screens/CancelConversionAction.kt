/*
 * Sets the shared confirmConversion flag to false when invoked as a no-argument callback.
 */
package com.welbenex.app.ui.screens

import androidx.compose.runtime.MutableState

private class CancelConversionAction(
    private val confirmConversion: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmConversion.value = false }
}
