/*
 * Draws the main screen's top bar, whose title and navigation button both depend on whether a
 * person is selected. When an id is selected, the bar shows "Details" and a back arrow that clears
 * the selection. When none is selected, it shows the current screen name and a menu button that
 * opens the drawer. Both branches read the same shared state, so clearing the selection switches
 * the bar back to its section view on the next recomposition.
 */
package com.welbenex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welbenex.app.ui.theme.BgPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Top app bar of the main screen. */
@OptIn(ExperimentalMaterial3Api::class)
class MainScreenTopBar(
    private val selectedPersonIdState: MutableState<Int?>,
    private val currentScreenState: MutableState<String>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = {
                Text(
                    if (selectedPersonIdState.value != null) {
                        "Details"
                    } else {
                        // The screen string is shown exactly as stored, so section names such as
                        // "Dashboard" set by the click handlers become the title.
                        currentScreenState.value
                    },
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 20.sp,
                )
            },
            navigationIcon = {
                if (selectedPersonIdState.value != null) {
                    IconButton(onClick = {
                        selectedPersonIdState.value = null
                    }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Back")
                    }
                } else {
                    // DrawerState.open is a suspend function that animates the drawer, so it runs
                    // in the given scope rather than directly in the click callback.
                    IconButton(onClick = {
                        scope.launch { drawerState.open() }
                    }) {
                        Icon(Icons.Default.Menu, contentDescription = "Menu")
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = BgPrimary),
        )
    }
}
