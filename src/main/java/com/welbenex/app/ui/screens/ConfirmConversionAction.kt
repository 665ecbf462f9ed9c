package com.welbenex.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.MemberWriteResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm handler of the conversion dialog: hides the dialog, then sends the form fields to
 * convertToMember for this type and id.
 */
private class ConfirmConversionAction(
    private val scope: CoroutineScope,
    private val confirmConversion: MutableState<Boolean>,
    private val isConverting: MutableState<Boolean>,
    private val repository: MemberRepository,
    private val type: String,
    private val id: Int,
    private val context: Context,
    private val onBack: () -> Unit,
    private val nameDelegate: MutableState<String>,
    private val surnameDelegate: MutableState<String>,
    private val mobileDelegate: MutableState<String>,
    private val genderDelegate: MutableState<String>,
    private val dobDelegate: MutableState<String>,
    private val pobDelegate: MutableState<String>,
    private val nokDelegate: MutableState<String>,
    private val residenceDelegate: MutableState<String>,
    private val categoryIdDelegate: MutableState<String>,
    private val joiningDateDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden and the busy flag set before the coroutine starts, so the screen
        // shows the request at once.
        confirmConversion.value = false
        isConverting.value = true
        scope.launch {
            // These four keys are always sent, even blank; the optional fields below go in only
            // when non-blank, so an empty dob sends no "dob" key.
            val extra = mutableMapOf<String, String>("name" to nameDelegate.value, "surname" to surnameDelegate.value, "mobile" to mobileDelegate.value, "gender" to genderDelegate.value)
            if (dobDelegate.value.isNotBlank()) extra["dob"] = dobDelegate.value
            if (pobDelegate.value.isNotBlank()) extra["place_of_birth"] = pobDelegate.value
            if (nokDelegate.value.isNotBlank()) extra["nextkin"] = nokDelegate.value
            if (residenceDelegate.value.isNotBlank()) extra["residence"] = residenceDelegate.value
            if (categoryIdDelegate.value.isNotBlank()) extra["category_id"] = categoryIdDelegate.value
            if (joiningDateDelegate.value.isNotBlank()) extra["joining_date"] = joiningDateDelegate.value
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
            // Cleared after every result branch, including Failed, so the user can retry.
            isConverting.value = false
        }
    }
}
