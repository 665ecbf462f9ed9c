package com.welbenex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbenex.app.ui.theme.ErrorRed

/**
 * Content of the reset screen's error banner: the message in ErrorRed, padded 14dp inside the
 * tinted surface.
 */
internal fun ErrorBannerContent(errorMessage: String): @Composable () -> Unit = {
    Text(
        text = errorMessage,
        modifier = Modifier.padding(14.dp),
        color = ErrorRed
    )
}
