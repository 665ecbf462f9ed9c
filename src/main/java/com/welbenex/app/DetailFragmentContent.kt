/*
 * Shows the fragment's DetailScreen for its type and personId, passing a callback that pops the
 * parent back stack.
 */
package com.welbenex.app

import androidx.compose.runtime.Composable

class DetailFragmentContent(private val fragment: DetailFragment) {

    @Composable
    fun Content() {
        fragment.DetailScreen(fragment.type, fragment.personId) {
            fragment.parentFragmentManager.popBackStack()
        }
    }
}
