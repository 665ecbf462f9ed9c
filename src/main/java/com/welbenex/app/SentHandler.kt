/*
 * Marks instructions as sent and records whether they went by SMS, overwriting any earlier value.
 */
package com.welbenex.app

import androidx.compose.runtime.MutableState

internal class SentHandler(
    private val instructionsSent: MutableState<Boolean>,
    private val smsCodeRequested: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(sms: Boolean) {
        instructionsSent.value = true
        smsCodeRequested.value = sms
    }
}
