/*
 * Click handler that checks the person form, builds a field map from the form states and writes it
 * through the repository on the given scope. The saving flag is raised before launching and
 * cleared in finally. For members, an existing match chooses between converting the earlier
 * record, refusing a duplicate and creating a new record.
 */
package com.welbenex.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.welbenex.app.api.PersonMatch
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.MemberWriteResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SavePersonAction(
    private val context: Context,
    private val type: String,
    private val scope: CoroutineScope,
    private val nameState: MutableState<String>,
    private val mobileState: MutableState<String>,
    private val isSavingState: MutableState<Boolean>,
    private val surnameState: MutableState<String>,
    private val genderState: MutableState<String>,
    private val residenceState: MutableState<String>,
    private val pobState: MutableState<String>,
    private val nokState: MutableState<String>,
    private val dobState: MutableState<String>,
    private val categoryIdState: MutableState<String>,
    private val joiningDateState: MutableState<String>,
    private val repository: MemberRepository,
    private val onSaved: () -> Unit,
    private val existingMatchState: MutableState<PersonMatch?>
) : () -> Unit {
    override fun invoke() {
                // Only name and mobile are checked. Other fields may be empty strings and are
                // still sent.
                if (nameState.value.isEmpty() || mobileState.value.isEmpty()) {
                    Toast.makeText(context, "Name and Mobile required", Toast.LENGTH_SHORT).show()
                    return
                }
                // The flag is set before the coroutine starts so the button shows its spinner at
                // once. It is reset only in the finally block below.
                isSavingState.value = true
                val fields = mutableMapOf(
                    "name" to nameState.value,
                    "surname" to surnameState.value,
                    "mobile" to mobileState.value,
                    "gender" to genderState.value,
                    "residence" to residenceState.value
                )

                // Members carry extra fields and always get status Active. Category and joining
                // date are left out when blank rather than sent empty.
                if (type == "members") {
                    fields["place_of_birth"] = pobState.value
                    fields["nextkin"] = nokState.value
                    fields["dob"] = dobState.value
                    fields["status"] = "Active"
                    if (categoryIdState.value.isNotBlank()) fields["category_id"] = categoryIdState.value
                    if (joiningDateState.value.isNotBlank()) fields["joining_date"] = joiningDateState.value
                }

                scope.launch {
                    try {
                        // The match is read when the coroutine runs, not at click time.
                        val match = existingMatchState.value
                        val result = when {
                            // A visitor or new convert with this number is converted instead of duplicated
                            type == "members" && match != null && match.type != "member" -> repository.convertToMember(
                                if (match.type == "visitor") "visitors" else "new_converts",
                                match.record.id,
                                fields
                            )
                            // A number that already belongs to a member is refused without any
                            // repository call. On other forms, any match is ignored and a new
                            // record is created.
                            type == "members" && match?.type == "member" -> MemberWriteResult.Failed("This phone number already belongs to a member.")
                            else -> repository.createRecord(type, fields)
                        }
                        // Queued is handled like Success, so onSaved runs for both. Failed only
                        // shows its message.
                        when (result) {
                            is MemberWriteResult.Success -> {
                                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                onSaved()
                            }
                            is MemberWriteResult.Queued -> {
                                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                onSaved()
                            }
                            is MemberWriteResult.Failed -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                        }
                    } catch (exception: Exception) {
                        // Exceptions from the repository become a toast, with fallback text when
                        // the message is null.
                        Toast.makeText(context, exception.message ?: "Unable to save record", Toast.LENGTH_SHORT).show()
                    } finally {
                        isSavingState.value = false
                    }
                }
    }
}
