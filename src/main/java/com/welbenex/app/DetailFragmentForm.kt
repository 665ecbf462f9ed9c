/*
 * Renders the record form that DetailScreen shows, reading and writing state holders it does not
 * own. While loading it shows only a spinner. Otherwise it shows a scrolling column of text fields
 * drawn through fragment.DetailTextField, a two-option gender choice and a save button. The button
 * checks three required fields and sets isUpdating. It then hands trimmed values, with
 * fragment.getProfileImageForSave(), to fragment.viewModel.saveProfile. The onComplete callback
 * clears isUpdating and, on success, navigates back through onBack.
 */
package com.welbenex.app

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextPrimary

/**
 * The caller owns every MutableState passed in. Edits here write straight back to the caller's
 * state, so values survive outside this composable.
 */
@Composable
fun DetailFragmentForm(
    padding: PaddingValues,
    scrollState: ScrollState,
    isLoadingState: MutableState<Boolean>,
    fragment: DetailFragment,
    nameState: MutableState<String>,
    surnameState: MutableState<String>,
    mobileState: MutableState<String>,
    genderState: MutableState<String>,
    residenceState: MutableState<String>,
    pobState: MutableState<String>,
    nokState: MutableState<String>,
    dobState: MutableState<String>,
    isUpdatingState: MutableState<Boolean>,
    onBack: () -> Unit
) {
    // isLoading is only read here. The caller decides when loading ends.
    val isLoading by isLoadingState
    // With property delegation, reading name reads nameState.value and subscribes this composable
    // to it, and assigning name writes nameState.value, so each keystroke lands in the caller's
    // holder.
    var name by nameState
    var surname by surnameState
    var mobile by mobileState
    var gender by genderState
    var residence by residenceState
    var pob by pobState
    var nok by nokState
    var dob by dobState
    var isUpdating by isUpdatingState

    // While loading, only a centred spinner is shown and none of the form is composed.
    if (isLoading) {
        // The Scaffold padding is not applied in this branch, so the spinner centres in the whole
        // content area given to the form.
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // FacebookBlue is the same colour as the save button's container.
            CircularProgressIndicator(color = FacebookBlue)
        }
    } else {
        // The outer padding is applied before verticalScroll, so it stays fixed while content
        // scrolls. The 20 dp after it scrolls with the content.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Fields show the raw text as typed; trimming happens only when the save button sends
            // the values.
            fragment.DetailTextField(
                value = name,
                onValueChange = { name = it },
                label = "First Name",
                icon = Icons.Default.Person
            )
            fragment.DetailTextField(
                value = surname,
                onValueChange = { surname = it },
                label = "Surname",
                icon = Icons.Default.Badge
            )
            // The phone keyboard is only an input hint; any characters typed or pasted are kept.
            fragment.DetailTextField(
                value = mobile,
                onValueChange = { mobile = it },
                label = "Mobile",
                icon = Icons.Default.Phone,
                keyboardType = KeyboardType.Phone
            )

            // Radio Button Section for Gender - All on one row
            Text(
                text = "Gender",
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // selectableGroup lets accessibility services treat the two options as one
            // single-choice group.
            Row(
                modifier = Modifier.selectableGroup(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The option text is also the value written to gender and sent on save, so a
                // picked gender is stored as exactly "Male" or "Female".
                val genderOptions = listOf("Male", "Female")
                // A radio is marked only when gender equals an option exactly. An empty or other
                // value leaves both unmarked until the user picks one.
                genderOptions.forEach { option ->
                    val isSelected = option == gender
                    // The whole row is the selectable target with the RadioButton role. The
                    // RadioButton's onClick is null so only this row handles taps, and the larger
                    // area is what gets tapped and announced.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .selectable(
                                selected = isSelected,
                                role = Role.RadioButton,
                                onClick = { gender = option }
                            )
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick = null makes the button display-only; selected repeats the same
                        // comparison as isSelected.
                        RadioButton(
                            selected = option == gender,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(
                                selectedColor = FacebookBlue
                            )
                        )
                        // The label has no click handler of its own, so taps on it reach the
                        // enclosing selectable row.
                        Text(
                            text = option,
                            style = MaterialTheme.typography.bodyLarge,
                            color = TextPrimary,
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                }
            }

            // Residence, place of birth and next of kin are optional: blank values pass the check
            // and are sent as empty strings after trimming.
            fragment.DetailTextField(
                value = residence,
                onValueChange = { residence = it },
                label = "Residence",
                icon = Icons.Default.Home
            )
            fragment.DetailTextField(
                value = pob,
                onValueChange = { pob = it },
                label = "Place of Birth",
                icon = Icons.Default.LocationCity
            )
            fragment.DetailTextField(
                value = nok,
                onValueChange = { nok = it },
                label = "Next of Kin",
                icon = Icons.Default.FamilyRestroom
            )
            // The number keyboard only affects input; the date's format is not checked before
            // saving.
            fragment.DetailTextField(
                value = dob,
                onValueChange = { dob = it },
                label = "Date of Birth",
                icon = Icons.Default.Event,
                keyboardType = KeyboardType.Number
            )

            // The column's 16 dp spacing applies on both sides of this spacer, so the date field
            // and the button are 16 + 16 + 16 = 48 dp apart.
            Spacer(Modifier.height(16.dp))

            // Saving needs a non-blank first name, surname and mobile. Otherwise the click returns
            // silently, shows no message and leaves isUpdating false. Other fields may be empty.
            Button(
                onClick = {
                    if (name.isBlank() || surname.isBlank() || mobile.isBlank()) {
                        // Whitespace-only text counts as blank: a first name of "  " stops here,
                        // while " Ann " passes and is sent as "Ann". Gender is sent untrimmed and
                        // may be empty.
                        return@Button
                    }
                    isUpdating = true
                    fragment.viewModel.saveProfile(
                        first = name.trim(),
                        last = surname.trim(),
                        mobile = mobile.trim(),
                        gender = gender,
                        residence = residence.trim(),
                        pob = pob.trim(),
                        nok = nok.trim(),
                        dob = dob.trim(),
                        image = fragment.getProfileImageForSave(),
                        onComplete = { success ->
                            isUpdating = false
                            if (success) {
                                // Posting to the main looper runs onBack on the main thread
                                // whichever thread calls onComplete. The 1000 ms delay keeps the
                                // screen up for a second after a successful save before navigating
                                // back.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    // isUpdating is already false by now, so during the one-second
                                    // wait the button is enabled and reads "Save Profile" again.
                                    onBack()
                                }, 1000)
                            }
                        }
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !isUpdating,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = FacebookBlue)
            ) {
                // While updating, the label is replaced by a small white spinner and progress
                // text.
                if (isUpdating) {
                    // Shown only while isUpdating is true, which is also when enabled is false, so
                    // the spinner only ever appears on a disabled button.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // At 20 dp with a 2 dp stroke, the spinner fits within the 56 dp button
                        // height.
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Text("Creating Profile...")
                    }
                } else {
                    // labelLarge is set explicitly here, while the progress text above uses the
                    // button's default text style.
                    Text(
                        text = "Save Profile",
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }

            // Bottom space keeps the button clear of the screen edge when scrolled to the end.
            Spacer(Modifier.height(40.dp))
        }
    }
}
