/*
 * Callable that starts PublicRadioActivity from the given activity.
 */
package com.welbenex.app

import android.content.Intent

/** Launches the Public Radio experience. */
class PublicRadioClick(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // The shared screen state is left unchanged, and only a new activity is opened.
        activity.startActivity(Intent(activity, PublicRadioActivity::class.java))
    }
}
