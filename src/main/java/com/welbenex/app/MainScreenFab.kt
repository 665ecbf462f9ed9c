/*
 * Shows a round add button that opens the add dialog, but only on a list screen and only while no
 * person is selected.
 */
package com.welbenex.app

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.welbenex.app.ui.theme.FacebookBlue

@Composable
fun MainScreenFab(
    selectedPersonId: androidx.compose.runtime.MutableState<Int?>,
    currentScreen: androidx.compose.runtime.MutableState<String>,
    showAddDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // The button shows only for the three list screens named here and hides once a person is
    // selected; for example, Members with id 5 selected shows nothing.
    if (selectedPersonId.value == null && (currentScreen.value == "Members" || currentScreen.value == "Visitors" || currentScreen.value == "New Converts")) {
        FloatingActionButton(
            onClick = { showAddDialog.value = true },
            shape = CircleShape,
            containerColor = FacebookBlue
        ) {
            Icon(Icons.Default.Add, null, tint = Color.White)
        }
    }
}
