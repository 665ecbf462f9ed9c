/*
 * Draws the save button's content inside a row. While a save is running it shows a small white
 * spinner, and otherwise it shows a bold label. It reads the same saving and match states that the
 * save action writes, so the content changes with them on recomposition.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbenex.app.api.PersonMatch

internal class SaveButtonLabel(private val type: String, private val isSavingState: MutableState<Boolean>, private val existingMatchState: MutableState<PersonMatch?>) {
    @Composable
    operator fun RowScope.invoke() {
                    if (isSavingState.value) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                    } else {
                        // The label is "Convert" only on the members form when a match exists that
                        // is not a member, as with a visitor. A member match or no match gives
                        // "Save".
                        Text(
                            text = if (type == "members" && (existingMatchState.value?.type != "member" && existingMatchState.value != null)) {
                                "Convert"
                            } else {
                                "Save"
                            },
                            fontWeight = FontWeight.Bold
                        )
                    }
    }
}
