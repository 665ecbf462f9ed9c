/*
 * Holds fixed ARGB colors for the accent, dark and light palettes, plus composable getters that
 * read the active MaterialTheme color scheme, so callers get whichever palette the theme
 * installed. The getters only resolve inside composition under a MaterialTheme such as
 * NtcAppTheme.
 */
package com.welbenex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// accent colors
val FacebookBlue = Color(0xFF2A7F7F)
val SuccessGreen = Color(0xFF2E8B72)
val ErrorRed = Color(0xFFB8424A)

// dark mode colors
val BgPrimaryDark = Color(0xFF18191A)
val BgSecondaryDark = Color(0xFF242526)
val BgTertiaryDark = Color(0xFF3A3B3C)
val TextPrimaryDark = Color(0xFFE4E6EB)
val TextSecondaryDark = Color(0xFFB0B3B8)
val DividerDark = Color(0xFF3E4042)

// light mode colors
val BgPrimaryLight = Color(0xFFF0F2F5)
val BgSecondaryLight = Color(0xFFFFFFFF)
val BgTertiaryLight = Color(0xFFE4E6E9)
val TextPrimaryLight = Color(0xFF050505)
val TextSecondaryLight = Color(0xFF65676B)
val DividerLight = Color(0xFFCED0D4)

// helper color accessor (automatically returns correct color based on theme)
val BgPrimary: Color
    /**
     * Under NtcAppTheme this yields BgPrimaryDark or BgPrimaryLight, because each scheme maps
     * background to them.
     */
    @Composable get() = MaterialTheme.colorScheme.background

val BgSecondary: Color
    @Composable get() = MaterialTheme.colorScheme.surface

val BgTertiary: Color
    /**
     * The tertiary slot is filled with the tertiary background tones, so here it is a background
     * shade rather than a third accent.
     */
    @Composable get() = MaterialTheme.colorScheme.tertiary

val TextPrimary: Color
    @Composable get() = MaterialTheme.colorScheme.onBackground

val TextSecondary: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

// fixed divider color, same value as DividerDark
val Divider_color = Color(0xFF3E4042)
