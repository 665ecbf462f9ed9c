/*
 * Holds the detail screen's back-arrow icon as one composable lambda, built once and reused,
 * labelled "Back" for accessibility services.
 */
package com.welbenex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the DetailFragment screen.
 */
object `ComposableSingletons$DetailFragmentKt` {

    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back")
    }
}
