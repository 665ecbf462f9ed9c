/*
 * Submits the form by calling one of two activity methods. The choice depends on completingReset,
 * which is fixed at construction, and current state values are read only when invoked.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class SubmitAction(
    private val completingReset: Boolean,
    private val activity: ResetPasswordActivity,
    private val identifier: MutableState<String>,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val instructionsSent: MutableState<Boolean>,
    private val smsCodeRequested: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // In completing mode it passes the identifier, code, password and confirmation as they are
        // now, with no checks here.
        if (completingReset) {
            activity.submitReset(
                identifier.value,
                code.value,
                password.value,
                confirmation.value,
                ResetLoadingHandler(loading),
                ResetErrorHandler(error)
            )
        } else {
            // In request mode it sends only the identifier, plus a SentHandler that can set
            // instructionsSent and smsCodeRequested.
            activity.requestReset(
                identifier.value,
                RequestLoadingHandler(loading),
                RequestErrorHandler(error),
                SentHandler(instructionsSent, smsCodeRequested)
            )
        }
    }
}
