/*
 * Flips a shared expanded flag on each call, ignoring the value passed in.
 */
package com.welbenex.app.ui.screens

import androidx.compose.runtime.MutableState

class AudienceExpandedToggle(private val audienceExpanded: MutableState<Boolean>) : ((Boolean) -> Unit) {
    override fun invoke(expanded: Boolean) {
        audienceExpanded.value = !audienceExpanded.value
    }
}
