package com.welbenex.app

import androidx.compose.runtime.Composable

// Content set by MainActivity.onCreate: shows the main screen.
internal class MainActivityContent(
    private val activity: MainActivity,
) {

    @Composable
    operator fun invoke() {
        // MainScreen is called with the activity as its receiver, supplied here by with.
        with(activity) { MainScreen() }
    }
}
