/*
 * Shows a profile screen that reads three stored strings from the app's private shared preferences
 * and lists them under a heading in a scrolling column. ProfileScreen fetches each value during
 * composition and passes a label and text to ProfileInfoRow, which stacks a small caption above a
 * larger value.
 */
package com.welbenex.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary

@Composable
fun ProfileScreen() {
    val context = LocalContext.current
    // This is read on each composition, and nothing here listens for later changes to the stored
    // values.
    val prefs = context.getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)

    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        item {
            Text("Personal Details", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only the start of the token is shown
                ProfileInfoRow("TOKEN", prefs.getString("token", "N/A")?.take(10) ?: "N/A")
                // A missing key returns the "N/A" default; the elvis is needed only because
                // getString is typed as nullable.
                ProfileInfoRow("ID", prefs.getString("uid", "N/A") ?: "N/A")
                ProfileInfoRow("CODE", prefs.getString("rawtags", "N/A") ?: "N/A")
            }
        }
    }
}

@Composable
fun ProfileInfoRow(label: String, value: String) {
    Column {
        Text(label, color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The 4 dp gap keeps each caption close to its value.
        Spacer(Modifier.height(4.dp))
        Text(value, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
