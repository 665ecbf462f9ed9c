/*
 * Stacks three texts with no spacing between them: a small bold blue eyebrow, a 24sp extra-bold
 * title and a 14sp secondary body.
 */
package com.welbenex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary

// Opening block of a screen: a small eyebrow line, the title and a short body.
@Composable
fun ScreenIntro(
    eyebrow: String,
    title: String,
    body: String,
) {
    // The Column takes no modifier, so it wraps its content width and any padding has to come from
    // the parent.
    Column {
        Text(eyebrow, color = FacebookBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(title, color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text(body, color = TextSecondary, fontSize = 14.sp)
    }
}
