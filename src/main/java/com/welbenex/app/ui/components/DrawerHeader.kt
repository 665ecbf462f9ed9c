/*
 * Draws a header block of fixed layout: the app logo at 56dp, a 12dp gap, then the user's name in
 * bold over the e-mail in secondary colour. Both strings are shown exactly as passed, with no
 * trimming or shortening.
 */
package com.welbenex.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbenex.app.R
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary

// Top of the main screen's drawer: logo, the signed-in user's name and e-mail.
@Composable
fun DrawerHeader(
    userName: String,
    userEmail: String,
) {
    Column(Modifier.fillMaxWidth().padding(24.dp)) {
        // contentDescription is null, so screen readers skip the logo and only the two text lines
        // are announced.
        Image(painter = painterResource(R.drawable.app_logo), contentDescription = null, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(12.dp))
        Text(userName, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(userEmail, color = TextSecondary, fontSize = 13.sp)
    }
}
