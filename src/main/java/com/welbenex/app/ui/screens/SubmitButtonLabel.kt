/*
 * Renders the submit button's content: a small spinner while a request is in flight, otherwise a
 * label naming the next step.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SubmitButtonLabel(loading: MutableState<Boolean>, estimate: MutableState<Pair<Int, Double>?>) {
    if (loading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        // With no estimate yet, a tap fetches the cost; once an estimate exists, the same tap
        // sends the request.
        Text(
            if (estimate.value == null) "Calculate cost" else "Confirm & request approval",
        )
    }
}
