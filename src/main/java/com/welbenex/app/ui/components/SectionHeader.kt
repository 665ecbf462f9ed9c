/*
 * Draws an 18sp bold title with a 13sp secondary subtitle directly beneath it. The column has no
 * padding or modifier, so the caller sets the spacing around it.
 */
package com.welbenex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary

// Bold title over a one-line explanation, heading a group of list items.
@Composable
fun SectionHeader(
    title: String,
    subtitle: String,
) {
    Column {
        Text(title, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = TextSecondary, fontSize = 13.sp)
    }
}
