/*
 * Closes the held activity when invoked, serving as a click callback.
 */
package com.welbenex.app

internal class FinishAction(private val activity: ResetPasswordActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
