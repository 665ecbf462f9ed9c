/*
 * Shows a near full-screen dialog for adding a person, keeping each form field as remembered
 * Compose state and handing those state holders to AddPersonDialogContent, which draws the form.
 * For the members type only, a keyed effect watches the mobile field and asks MemberRepository for
 * an existing person, storing any result in existingMatch. Categories come from the repository
 * cache, read once on first composition.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welbenex.app.api.PersonMatch
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.ui.theme.BgSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * "Add" dialog for a person of the given type. For type == "members" the
 * mobile number is looked up to find an already existing person.
 */
@Composable
internal fun AddPersonDialog(
  scope: CoroutineScope,
  type: String,
  onDismiss: () -> Unit,
  onSaved: () -> Unit,
) {
  val name        = remember { mutableStateOf("") }
  val surname     = remember { mutableStateOf("") }
  val mobile      = remember { mutableStateOf("") }
  val gender      = remember { mutableStateOf("Male") }
  val residence   = remember { mutableStateOf("") }
  val pob         = remember { mutableStateOf("") }
  val nok         = remember { mutableStateOf("") }
  val dob         = remember { mutableStateOf("") }
  val categoryId  = remember { mutableStateOf("") }
  val categoryExp = remember { mutableStateOf(false) }
  val joiningDate = remember { mutableStateOf("") }
  val isSaving    = remember { mutableStateOf(false) }
  val existingMatch = remember { mutableStateOf<PersonMatch?>(null) }

  val context    = LocalContext.current
  val repository = remember { MemberRepository.getInstance(context) }
  // Remembered without keys, so later cache changes are not seen while the dialog stays composed.
  val categories = remember { repository.cachedCategories() }

  // Debounced member lookup while typing the mobile number (members dialog only).
  LaunchedEffect(type, mobile.value) {
    // Cleared first so a stale match disappears on every mobile edit. Each edit restarts the
    // effect and cancels the pending delay, which is what debounces the lookup.
    existingMatch.value = null
    if (type != "members") return@LaunchedEffect
    // Only digits are counted, so "+1 234 5678" gives 8 and proceeds, while "0123-456" gives 7 and
    // stops.
    if (mobile.value.filter { it.isDigit() }.length < 8) return@LaunchedEffect
    delay(500)
    // The raw text, separators included, is what the lookup receives.
    existingMatch.value = repository.lookupPerson(mobile.value)
  }

  Dialog(
    onDismissRequest = onDismiss,
    properties = DialogProperties(usePlatformDefaultWidth = false),
  ) {
    Surface(
      modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(16.dp),
      shape = RoundedCornerShape(24.dp),
      color = BgSecondary,
    ) {
      // The MutableState holders themselves are passed, so the content reads and writes the same
      // state this function owns.
      AddPersonDialogContent(
        type, name, surname, mobile, existingMatch, gender, residence, pob,
        nok, dob, categoryExp, categories, categoryId, joiningDate, onDismiss,
        isSaving, context, scope, repository, onSaved,
      )()
    }
  }
}

