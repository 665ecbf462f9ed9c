/*
 * Runs the detail screen's update, delete and convert calls on MemberRepository and reports each
 * MemberWriteResult as a long toast through showWriteResult. Each action is a suspend function the
 * screen launches. It waits for the repository, lets showWriteResult decide whether to call
 * onBack, and only then clears its busy flag. For Success and Queued, the flag is therefore
 * cleared after onBack has already run.
 */
package com.welbenex.app.ui.screens

import android.content.Context
import android.widget.Toast
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.MemberWriteResult

/**
 * Sends the edited fields as an update. setUpdating(false) runs after every result, including
 * Failed, so the user can retry.
 */
suspend fun saveMember(
    repository: MemberRepository,
    type: String,
    id: Int,
    fields: Map<String, String>,
    context: Context,
    onBack: () -> Unit,
    setUpdating: (Boolean) -> Unit,
) {
    showWriteResult(repository.updateRecord(type, id, fields), context, onBack)
    setUpdating(false)
}

/**
 * Deletes the record. This function only clears the busy flag, so the caller sets
 * setDeleting(true) before launching it.
 */
suspend fun deleteMember(
    repository: MemberRepository,
    type: String,
    id: Int,
    context: Context,
    onBack: () -> Unit,
    setDeleting: (Boolean) -> Unit,
) {
    showWriteResult(repository.deleteRecord(type, id), context, onBack)
    setDeleting(false)
}

/**
 * Hides the dialog and sets the busy flag before the request, so the screen shows it at once; the
 * flag is cleared after every result.
 */
suspend fun convertMember(
    repository: MemberRepository,
    type: String,
    id: Int,
    context: Context,
    onBack: () -> Unit,
    setConverting: (Boolean) -> Unit,
    data: Map<String, String>,
    dismissDialog: () -> Unit,
) {
    dismissDialog()
    setConverting(true)
    showWriteResult(repository.convertToMember(type, id, data), context, onBack)
    setConverting(false)
}

// Success and queued results leave the screen; a failure stays so the user can retry.
private fun showWriteResult(result: MemberWriteResult, context: Context, onBack: () -> Unit) {
    when (result) {
        is MemberWriteResult.Success -> {
            // Every branch shows the result's own message, whatever its type.
            Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            onBack()
        }
        is MemberWriteResult.Failed -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
        is MemberWriteResult.Queued -> {
            Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            onBack()
        }
    }
}
