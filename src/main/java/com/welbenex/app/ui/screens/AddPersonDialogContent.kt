/*
 * Builds the body of the register-person dialog as a callable class. invoke() lays out the form
 * and writes every keystroke straight into caller-owned state, and the submit button hands the
 * whole set of states to SavePersonAction. The type string decides which fields appear: "members"
 * adds place of birth, next of kin, birth date, category, joining date and the duplicate-number
 * card. The private helpers below return composable lambdas that fill the match card, the category
 * dropdown and the Cancel button.
 */
package com.welbenex.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbenex.app.api.MemberCategory
import com.welbenex.app.api.PersonMatch
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.ui.components.GenderSelector
import com.welbenex.app.ui.components.NtcDatePickerField
import com.welbenex.app.ui.components.NtcTextField
import com.welbenex.app.ui.theme.BgTertiary
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no form state of its own. Every field is a MutableState owned by the caller, so edits made
 * here are read and cleared there.
 */
@OptIn(ExperimentalMaterial3Api::class)
class AddPersonDialogContent(
    private val type: String,
    private val name: MutableState<String>,
    private val surname: MutableState<String>,
    private val mobile: MutableState<String>,
    private val existingMatch: MutableState<PersonMatch?>,
    private val gender: MutableState<String>,
    private val residence: MutableState<String>,
    private val pob: MutableState<String>,
    private val nok: MutableState<String>,
    private val dob: MutableState<String>,
    private val categoryExpanded: MutableState<Boolean>,
    private val categories: List<MemberCategory>,
    private val categoryId: MutableState<String>,
    private val joiningDate: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val context: Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: com.welbenex.app.data.repository.MemberRepository,
    private val onSaved: () -> Unit,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * content(), from inside a composable. Every recomposition reads the current value of each
     * MutableState, so changes the caller makes redraw the form.
     */
    @Composable
    operator fun invoke() {
        // The member form adds five fields, so the column scrolls in case the content is taller
        // than the dialog.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only "members" and "visitors" are matched exactly. Any other type string, including
            // a misspelt one, is titled "New Convert".
            Text(text = "Register a " + (if (type == "members") "Member" else if (type == "visitors") "Visitor" else "New Convert"), color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black)

            // Each field stores the raw text as typed, with no trimming or filtering here. Mobile
            // gets the phone keyboard but still accepts any characters.
            NtcTextField(value = name.value, onValueChange = { name.value = it }, label = "First Name", icon = Icons.Default.Person)
            NtcTextField(value = surname.value, onValueChange = { surname.value = it }, label = "Surname", icon = Icons.Default.Badge)
            NtcTextField(value = mobile.value, onValueChange = { mobile.value = it }, label = "Mobile", icon = Icons.Default.Phone, keyboardType = KeyboardType.Phone)

            // The match card shows only for members. existingMatch is still passed to SavePersonAction
            // and SaveButtonLabel for every type, so a match left over from an earlier entry can
            // change what a non-member submit does.
            if (type == "members" && existingMatch.value != null) {
                // The card content lambda reads existingMatch again and draws nothing if it has
                // become null, so the guard above and the lambda agree.
                Card(colors = CardDefaults.cardColors(BgTertiary), content = existingMatchContent(existingMatch))
            }
            // Gender and residence show for every type, so visitors and converts can set them too.
            GenderSelector(selected = gender.value, onSelected = { gender.value = it })
            NtcTextField(value = residence.value, onValueChange = { residence.value = it }, label = "Residence", icon = Icons.Default.Home)
            // Extra registration details are only collected for members
            if (type == "members") {
                // These fields exist only in the member layout. Switching type away from members
                // hides them, but their caller-owned values stay as they were.
                NtcTextField(value = pob.value, onValueChange = { pob.value = it }, label = "Place of Birth", icon = Icons.Default.LocationCity)
                NtcTextField(value = nok.value, onValueChange = { nok.value = it }, label = "Next of Kin", icon = Icons.Default.FamilyRestroom)
                NtcDatePickerField(value = dob.value, onValueChange = { dob.value = it }, label = "Date of Birth")
                // The same categoryExpanded state drives both the box and the menu content, so
                // either one can open or close the menu.
                ExposedDropdownMenuBox(expanded = categoryExpanded.value, onExpandedChange = { categoryExpanded.value = it }, content = categoryMenuContent(categories, categoryId, categoryExpanded))
                // The joining date uses the same picker field as the birth date, so it is also
                // stored as text.
                NtcDatePickerField(value = joiningDate.value, onValueChange = { joiningDate.value = it }, label = "Joining Date")
            }
            // The column's 16dp spacing applies on both sides of this 8dp spacer, which leaves 16
            // + 8 + 16 = 40dp above the buttons.
            Spacer(Modifier.height(8.dp))
            // Both buttons use weight(1f), so they split the row width equally.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Cancel stays enabled while a save runs. Only the submit button is disabled.
                OutlinedButton(onClick = onDismiss, modifier = Modifier
                    .weight(1f)
                    .height(50.dp), shape = RoundedCornerShape(12.dp), content = outlinedButtonLabel())
                // Disabled while isSaving is true, so a second tap cannot start another save until
                // the flag is cleared. The pob, nok, dob, category and joining-date states are
                // passed for every type, even though only members can edit them.
                Button(onClick = SavePersonAction(context, type, scope, name, mobile, isSaving, surname, gender, residence, pob, nok, dob, categoryId, joiningDate, repository, onSaved, existingMatch), modifier = Modifier
                    .weight(1f)
                    .height(50.dp), enabled = !isSaving.value, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = FacebookBlue), content = { with(SaveButtonLabel(type, isSaving, existingMatch)) { invoke() } })
            }
        }
    }
}

/**
 * Card content naming who already holds the typed mobile number, and as what.
 */
private fun existingMatchContent(match: MutableState<PersonMatch?>): @Composable ColumnScope.() -> Unit = {
    match.value?.let { found ->
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // This draws only while match.value is non-null. When it is null the lambda draws
            // nothing and the card stays empty.
            Text(text = "This number is already registered", color = TextPrimary, fontWeight = FontWeight.Bold)
            // Missing name parts become empty and trim() drops the stray space, so a record with
            // only a surname shows just the surname, and one with neither shows a blank line.
            Text(text = "${found.record.name.orEmpty()} ${found.record.surname.orEmpty()}".trim(), color = TextPrimary)
            // Here the type strings are singular ("member", "visitor"), unlike the plural type
            // strings the form uses, and any other value reads "New Convert".
            Text(text = if (found.type == "member") "Member" else if (found.type == "visitor") "Visitor" else "New Convert", color = TextSecondary)
        }
    }
}

/**
 * Dropdown content like DetailScreen's CategoryDropdown: the chosen category's name, and a menu
 * that picks a category id and closes itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun categoryMenuContent(
    categories: List<MemberCategory>,
    categoryId: MutableState<String>,
    expanded: MutableState<Boolean>,
): @Composable ExposedDropdownMenuBoxScope.() -> Unit = {
    OutlinedTextField(
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        value = categories.firstOrNull { it.id.toString() == categoryId.value }?.name.orEmpty(),
        onValueChange = {},
        leadingIcon = { Icon(Icons.Default.Category, null) },
        placeholder = { Text(if (categories.isEmpty()) "Sync outlet/HQ to load categories" else "Select category") },
        readOnly = true,
        label = { Text("Category") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
        shape = RoundedCornerShape(12.dp)
    )
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // Items keep the list's order, and an empty list gives an empty menu. The field's
        // placeholder shows only while its value is empty, which happens when no category matches
        // categoryId, and with no categories at all it points to a sync.
        categories.forEach { category ->
            DropdownMenuItem(text = { Text(category.name) }, onClick = {
                categoryId.value = category.id.toString()
                expanded.value = false
            }, contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding)
        }
    }
}

/**
 * Returned as a RowScope lambda so it fits the content slot of OutlinedButton.
 */
private fun outlinedButtonLabel(): @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
