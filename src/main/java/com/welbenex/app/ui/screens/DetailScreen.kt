/*
 * Shows one record loaded through MemberRepository and lets the user edit, delete or convert it,
 * with the type string deciding which fields and buttons appear. DetailScreenContent keeps every
 * form field as local Compose state. A LaunchedEffect keyed on id fills that state from the
 * repository, and a spinner replaces the form until it finishes. Each action button sets its own
 * busy flag before launching saveMember, deleteMember or convertMember on the caller's scope, and
 * passes a setter through which the helper can change that flag. CategoryDropdown holds no state
 * of its own; the parent owns both the selected id and the open/closed flag.
 */
package com.welbenex.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welbenex.app.api.MemberCategory
import com.welbenex.app.data.repository.LoadResult
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.ui.components.GenderSelector
import com.welbenex.app.ui.components.NtcDatePickerField
import com.welbenex.app.ui.components.NtcTextField
import com.welbenex.app.ui.components.StatusDropdown
import com.welbenex.app.ui.components.SyncStatusBanner
import com.welbenex.app.ui.theme.ErrorRed
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.SuccessGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State is held with remember, so it lasts only while this composable stays in composition. The
 * defaults below are what the form shows if loading fails, and a loaded record with a null gender
 * or status falls back to the same "Male" and "Active".
 */
@Composable
fun DetailScreenContent(scope: CoroutineScope, type: String, id: Int, onBack: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var surname by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf("Male") }
    var residence by remember { mutableStateOf("") }
    var placeOfBirth by remember { mutableStateOf("") }
    var nextOfKin by remember { mutableStateOf("") }
    var dob by remember { mutableStateOf("") }
    var memberStatus by remember { mutableStateOf("Active") }
    var categoryId by remember { mutableStateOf("") }
    var categoryExpanded by remember { mutableStateOf(false) }
    var joiningDate by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(true) }
    var isUpdating by remember { mutableStateOf(false) }
    var isDeleting by remember { mutableStateOf(false) }
    var isConverting by remember { mutableStateOf(false) }
    // Conversion takes two taps. The first sets showConversionFields to reveal the membership
    // inputs, and the second sets confirmConversion to open the dialog.
    var confirmConversion by remember { mutableStateOf(false) }
    var showConversionFields by remember { mutableStateOf(false) }
    var showOfflineBanner by remember { mutableStateOf(false) }
    var pendingActionCount by remember { mutableStateOf(0) }
    val context = LocalContext.current
    val repository = remember { MemberRepository.getInstance(context) }
    // Categories are read once, on first composition, and remember keeps that result for as long
    // as the screen stays composed.
    val categories = remember { repository.cachedCategories() }

    // Keyed on id only, so a change of type with the same id does not reload the record.
    LaunchedEffect(id) {
        when (val result = repository.loadMember(type, id)) {
            is LoadResult.Success -> {
                // A successful load served from the cache still turns on the offline banner.
                showOfflineBanner = result.fromCache
                val item = result.data
                name = item.name.orEmpty()
                surname = item.surname.orEmpty()
                mobile = item.mobile.orEmpty()
                gender = item.gender ?: "Male"
                residence = item.residence.orEmpty()
                placeOfBirth = item.place_of_birth.orEmpty()
                nextOfKin = item.nextkin.orEmpty()
                dob = item.dob.orEmpty()
                memberStatus = item.status ?: "Active"
                categoryId = item.category_id.orEmpty()
                joiningDate = item.joining_date.orEmpty()
            }
            is LoadResult.Failed -> {
                // On failure the fields keep their defaults, and the form still appears once
                // isLoading is cleared below.
                showOfflineBanner = false
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            }
        }
        // Runs after either branch, so the banner count and the end of loading happen whether or
        // not the record loaded.
        pendingActionCount = repository.pendingActionCount()
        isLoading = false
    }

    if (isLoading) Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = FacebookBlue) }
    else Column(Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // SyncStatusBanner receives both the offline flag and the pending action count read during
        // loading.
        SyncStatusBanner(showOfflineBanner, pendingActionCount)
        NtcTextField(name, { name = it }, "First Name", Icons.Default.Person)
        NtcTextField(surname, { surname = it }, "Surname", Icons.Default.Badge)
        NtcTextField(mobile, { mobile = it }, "Mobile", Icons.Default.Phone, KeyboardType.Phone)
        GenderSelector(gender) { gender = it }
        NtcTextField(residence, { residence = it }, "Residence", Icons.Default.Home)
        // Member-only inputs. The same state variables also feed the conversion section further
        // down.
        if (type == "members") {
            StatusDropdown(memberStatus) { memberStatus = it }
            NtcTextField(placeOfBirth, { placeOfBirth = it }, "Place of Birth", Icons.Default.LocationCity)
            NtcTextField(nextOfKin, { nextOfKin = it }, "Next of Kin", Icons.Default.FamilyRestroom)
            NtcDatePickerField(dob, { dob = it }, "Date of Birth")
            CategoryDropdown(categories, categoryId, { categoryId = it }, categoryExpanded, { categoryExpanded = it })
            NtcDatePickerField(joiningDate, { joiningDate = it }, "Joining Date")
        }
        Spacer(Modifier.height(16.dp))
        Button({
            isUpdating = true
            // These five keys are sent for every type.
            val fields = mutableMapOf("name" to name, "surname" to surname, "mobile" to mobile, "gender" to gender, "residence" to residence)
            // The also block is part of the if branch, so non-member types send exactly five keys.
            // A member with a blank category and joining date sends nine keys, and eleven when
            // both are filled.
            if (type == "members") fields.putAll(mapOf("place_of_birth" to placeOfBirth, "nextkin" to nextOfKin, "dob" to dob, "status" to memberStatus)).also {
                if (categoryId.isNotBlank()) fields["category_id"] = categoryId
                if (joiningDate.isNotBlank()) fields["joining_date"] = joiningDate
            }
            // isUpdating is set before the launch, so the button's enabled = !isUpdating blocks a
            // second tap until the callback passed to saveMember sets the flag back.
            scope.launch { saveMember(repository, type, id, fields, context, onBack) { isUpdating = it } }
        }, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = !isUpdating, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = FacebookBlue)) {
            if (isUpdating) CircularProgressIndicator(Modifier.size(24.dp), color = Color.White) else Text("Update Record", fontWeight = FontWeight.Bold)
        }
        // Conversion inputs appear only after the first Convert tap. That tap is possible only for
        // visitors and new_converts, so the member-only block above and this one are never both
        // shown, and the shared categoryExpanded flag drives one dropdown at a time.
        if (type != "members" && showConversionFields) {
            Text("Complete membership information", fontWeight = FontWeight.Bold)
            NtcDatePickerField(dob, { dob = it }, "Date of Birth")
            NtcTextField(placeOfBirth, { placeOfBirth = it }, "Place of Birth", Icons.Default.LocationCity)
            NtcTextField(nextOfKin, { nextOfKin = it }, "Next of Kin", Icons.Default.FamilyRestroom)
            CategoryDropdown(categories, categoryId, { categoryId = it }, categoryExpanded, { categoryExpanded = it })
            NtcDatePickerField(joiningDate, { joiningDate = it }, "Joining Date")
        }
        // While the fields are hidden, a tap only reveals them. Once they are shown, a tap opens
        // the confirmation dialog instead of converting directly.
        if (type == "visitors" || type == "new_converts") Button({ if (showConversionFields) confirmConversion = true else showConversionFields = true }, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = !isConverting, colors = ButtonDefaults.buttonColors(containerColor = SuccessGreen)) {
            if (isConverting) CircularProgressIndicator(Modifier.size(24.dp), color = Color.White) else Text(if (showConversionFields) "Review & Convert" else "Convert to Member", fontWeight = FontWeight.Bold)
        }
        // Delete shows no confirmation step and starts as soon as it is tapped, with isDeleting
        // guarding against repeat taps in the same way as the update button.
        Button({ isDeleting = true; scope.launch { deleteMember(repository, type, id, context, onBack) { isDeleting = it } } }, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = !isDeleting, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = ErrorRed)) {
            if (isDeleting) CircularProgressIndicator(Modifier.size(24.dp), color = Color.White) else Text("Delete Record", fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(40.dp))
    }
    // The conversion map always includes category_id and joining_date, even when blank, unlike the
    // update map, which omits them in that case. The final lambda passed to convertMember is the
    // one that clears confirmConversion.
    if (confirmConversion) AlertDialog(
        onDismissRequest = { confirmConversion = false },
        title = { Text("Confirm membership conversion") },
        text = { Text("Creates a member and removes this record. This action cannot be undone.") },
        // The busy flag is set before launching, as for the update, so a double tap converts once.
        confirmButton = { Button({ isConverting = true; scope.launch { convertMember(repository, type, id, context, onBack, { isConverting = it }, mapOf("name" to name, "surname" to surname, "mobile" to mobile, "gender" to gender, "dob" to dob, "place_of_birth" to placeOfBirth, "nextkin" to nextOfKin, "residence" to residence, "category_id" to categoryId, "joining_date" to joiningDate)) { confirmConversion = false } } }, enabled = !isConverting) { Text("Convert") } },
        dismissButton = { TextButton({ confirmConversion = false }) { Text("Cancel") } }
    )
}

/**
 * ExposedDropdownMenuBox and menuAnchor belong to the experimental Material 3 API, which this
 * opt-in allows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategoryDropdown(
    categories: List<MemberCategory>,
    selectedId: String,
    onSelected: (String) -> Unit,
    expanded: Boolean,
    onExpanded: (Boolean) -> Unit
) {
    // Ignores the value passed to onExpandedChange and flips the current expanded flag instead, so
    // each tap on the anchor toggles the menu.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { onExpanded(!expanded) }) {
        // The read-only field shows the name of the category whose id, as a string, equals
        // selectedId. For example, with selectedId "3" and categories with ids 1 and 2, no entry
        // matches and the field text is empty. menuAnchor ties the menu's position to this field.
        OutlinedTextField(
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            value = categories.firstOrNull { it.id.toString() == selectedId }?.name.orEmpty(),
            onValueChange = {},
            leadingIcon = { Icon(Icons.Default.Category, null) },
            placeholder = { Text(if (categories.isEmpty()) "Sync outlet/HQ to load categories" else "Select category") },
            readOnly = true,
            label = { Text("Category") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            shape = RoundedCornerShape(12.dp)
        )
        // Picking an entry reports its id as a string and then closes the menu. Dismissing the
        // menu without a choice leaves selectedId unchanged.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { onExpanded(false) }) {
            categories.forEach { category ->
                DropdownMenuItem(text = { Text(category.name) }, onClick = {
                    onSelected(category.id.toString())
                    onExpanded(false)
                }, contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding)
            }
        }
    }
}
