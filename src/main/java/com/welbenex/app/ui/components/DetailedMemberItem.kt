/*
 * Compose card for one person of the api Member type. It shows a coloured initial badge beside
 * three lines of text, and the whole card forwards taps to the caller's onClick.
 */
package com.welbenex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbenex.app.api.Member
import com.welbenex.app.ui.theme.BgSecondary
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary

// One person row: initial, full name, mobile and gender; a tap calls onClick.
@Composable
fun DetailedMemberItem(
    member: Member,
    onClick: () -> Unit,
) {
    // Null parts are dropped before joining. A name of Ann with a null surname gives Ann; both
    // null give an empty string.
    val fullName = listOfNotNull(member.name, member.surname).joinToString(" ")
    // clickable comes after padding, so the 4dp gaps above and below the card do not take taps.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = BgSecondary),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(40.dp).background(FacebookBlue, CircleShape), contentAlignment = Alignment.Center) {
                // The badge shows the first character of the full name, upper-cased. A null name
                // with surname Smith shows S, and an empty full name leaves the circle blank.
                Text(fullName.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
            }
            Column {
                Text(fullName, color = TextPrimary, fontWeight = FontWeight.Bold)
                // orEmpty keeps both lines even when the values are null, so every row keeps three
                // lines of text.
                Text(member.mobile.orEmpty(), color = TextSecondary, fontSize = 13.sp)
                Text(member.gender.orEmpty(), color = TextSecondary, fontSize = 12.sp)
            }
        }
    }
}
