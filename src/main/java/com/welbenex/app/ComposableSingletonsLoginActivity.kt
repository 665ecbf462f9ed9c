/*
 * Holds the login screen's logo as a single composable lambda built once with the object and drawn
 * from the app_logo drawable resource.
 */
package com.welbenex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the LoginActivity screen.
 */
object `ComposableSingletons$LoginActivityKt` {

    /**
     * Modifier order matters here: the 20dp padding is applied first, so fillMaxSize fills only
     * the space left inside that padding.
     */
    internal val logo: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = "App Logo",
            modifier = Modifier.padding(20.dp).fillMaxSize()
        )
    }
}
