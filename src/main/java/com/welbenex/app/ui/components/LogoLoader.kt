/*
 * Spins the app logo endlessly as a loading indicator, with an infinite transition feeding a
 * rotation angle to the image every frame.
 */
package com.welbenex.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.welbenex.app.R

// Busy indicator: the app logo turning, size dp square.
@Composable
fun LogoLoader(size: Int) {
    // Linear easing over 1000ms with Restart turns the logo from 0 to 360 degrees once a second at
    // constant speed, and because 360 and 0 look identical the jump back is not visible.
    val angle = rememberInfiniteTransition(label = "logo").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "angle",
    )
    Image(
        painter = painterResource(R.drawable.app_logo),
        contentDescription = "Loading",
        modifier = Modifier.size(size.dp).rotate(angle.value),
    )
}
