/*
 * Builds a dark and a light Material 3 color scheme from the palette constants, and NtcAppTheme
 * installs one of them around its content. The getters in Color.kt read their values back from
 * whichever scheme is active.
 */
package com.welbenex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here, such as error, keep the darkColorScheme defaults, so ErrorRed and
 * SuccessGreen are not part of either scheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = FacebookBlue,
    onPrimary = Color.White,
    secondary = BgSecondaryDark,
    onSecondary = TextPrimaryDark,
    tertiary = BgTertiaryDark,
    onTertiary = TextPrimaryDark,
    background = BgPrimaryDark,
    onBackground = TextPrimaryDark,
    surface = BgSecondaryDark,
    onSurface = TextPrimaryDark,
    onSurfaceVariant = TextSecondaryDark,
    outline = DividerDark,
)

private val LightColorScheme = lightColorScheme(
    primary = FacebookBlue,
    onPrimary = Color.White,
    secondary = BgSecondaryLight,
    onSecondary = TextPrimaryLight,
    tertiary = BgTertiaryLight,
    onTertiary = TextPrimaryLight,
    background = BgPrimaryLight,
    onBackground = TextPrimaryLight,
    surface = BgSecondaryLight,
    onSurface = TextPrimaryLight,
    onSurfaceVariant = TextSecondaryLight,
    outline = DividerLight,
)

@Composable
fun NtcAppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to the system setting, so passing true or false forces one scheme
    // regardless of the device.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
    )
}
