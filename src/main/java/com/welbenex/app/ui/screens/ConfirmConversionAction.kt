/*
 * Performs the confirmed conversion. When invoked, it clears the confirmConversion flag, raises
 * isConverting and launches a coroutine in the given scope. That coroutine reads the current form
 * states into a field map and passes it, with type and id, to MemberRepository.convertToMember.
 * Each result kind is shown as a long toast, and isConverting is lowered afterwards.
 */
package com.welbenex.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.MemberWriteResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ConfirmConversionAction(
    private val scope: CoroutineScope,
    private val confirmConversion: MutableState<Boolean>,
    private val isConverting: MutableState<Boolean>,
    private val repository: MemberRepository,
    private val type: String,
    private val id: Int,
    private val context: Context,
    private val onBack: () -> Unit,
    private val name: MutableState<String>,
    private val surname: MutableState<String>,
    private val mobile: MutableState<String>,
    private val gender: MutableState<String>,
    private val dob: MutableState<String>,
    private val pob: MutableState<String>,
    private val nok: MutableState<String>,
    private val residence: MutableState<String>,
    private val categoryId: MutableState<String>,
    private val joiningDate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        confirmConversion.value = false
        isConverting.value = true
        // Form states are read inside the coroutine, so the map holds their values when the
        // coroutine runs, not when this object was built.
        scope.launch {
            // These four fields are always sent, even when blank. The map keys are the names
            // convertToMember receives, so pob is sent as place_of_birth.
            val extra = mutableMapOf<String, String>("name" to name.value, "surname" to surname.value, "mobile" to mobile.value, "gender" to gender.value)
            // Optional fields are added only when not blank, so an empty dob omits the dob key
            // rather than sending an empty string.
            if (dob.value.isNotBlank()) extra["dob"] = dob.value
            if (pob.value.isNotBlank()) extra["place_of_birth"] = pob.value
            if (nok.value.isNotBlank()) extra["nextkin"] = nok.value
            if (residence.value.isNotBlank()) extra["residence"] = residence.value
            if (categoryId.value.isNotBlank()) extra["category_id"] = categoryId.value
            if (joiningDate.value.isNotBlank()) extra["joining_date"] = joiningDate.value
            // Success and queued results leave the screen; a failure stays so the user can retry.
            when (val result = repository.convertToMember(type, id, extra)) {
                is MemberWriteResult.Success -> {
                    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                    onBack()
                }
                is MemberWriteResult.Failed  -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                is MemberWriteResult.Queued  -> {
                    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                    onBack()
                }
            }
            // Runs after the toast for every result kind, including after onBack has been called.
            isConverting.value = false
        }
    }
}
