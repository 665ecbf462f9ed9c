/*
 * Shows the sync queue's counts and any member conflicts in one scrolling Compose list, and lets
 * the user choose which version wins for each conflict. The screen holds the conflict list and the
 * summary as remembered state. It hands that state to reload on first composition, on Refresh, and
 * after each resolution, so whatever reload writes there recomposes the list. Each ConflictCard
 * compares the conflict's local field map with a map that memberFields builds from the server
 * Member, and shows only the fields that differ. Its two buttons pass the conflict's queued action
 * to the repository, then call reload.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbenex.app.api.Member
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.SyncConflict
import com.welbenex.app.data.repository.SyncSummary
import com.welbenex.app.ui.components.EmptyState
import com.welbenex.app.ui.components.SectionHeader
import com.welbenex.app.ui.theme.BgSecondary
import com.welbenex.app.ui.theme.BgTertiary
import com.welbenex.app.ui.theme.ErrorRed
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

@Composable
fun SyncConflictScreen() {
    val context = LocalContext.current
    // remember keeps one repository reference across recompositions, so getInstance is not called
    // again on every redraw.
    val repository = remember { MemberRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    val conflicts = remember { mutableStateOf<List<SyncConflict>>(emptyList()) }
    val summary = remember { mutableStateOf<SyncSummary?>(null) }
    // This screen never reads syncing itself. It only hands it to SyncStatusItem along with the
    // other state holders.
    val syncing = remember { mutableStateOf(false) }

    // The Unit key runs this once each time the screen enters composition, not on recomposition.
    // Later reloads come only from Refresh and the conflict buttons.
    LaunchedEffect(Unit) { reload(scope, repository, conflicts, summary) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            SectionHeader(
                "Sync Queue",
                "Review queued changes and resolve anything that needs a decision."
            )
        }
        // Summary stays null until the first reload finishes, so the metrics, the status card and
        // Refresh stay hidden until then.
        summary.value?.let { current ->
            item {
                // Each metric has weight 1f, so the two cards split the row width evenly whatever
                // their digit counts.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                    SyncMetric(label = "Pending", count = current.pending, color = FacebookBlue, modifier = Modifier.weight(1f))
                    SyncMetric(label = "Errors", count = current.failed, color = ErrorRed, modifier = Modifier.weight(1f))
                }
            }
            // SyncStatusItem gets the same scope and state holders as Refresh, so anything it
            // changes shows up in the same list.
            item { SyncStatusItem(current, scope, repository, syncing, conflicts, summary) }
            item {
                OutlinedButton(onClick = { reload(scope, repository, conflicts, summary) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Refresh")
                }
            }
        }
        // conflicts starts empty, so this empty state also shows before the first reload has
        // filled the list.
        if (conflicts.value.isEmpty()) {
            item {
                EmptyState(
                    title = "No conflicts right now",
                    subtitle = "The local member list and the latest admin data are currently aligned."
                )
            }
        } else {
            item { SectionHeader("Needs review", "Choose which version should win for each conflicted member.") }
            // Keying by action.id keeps each card's remembered scope with its own conflict when
            // the list is replaced. Compose requires these ids to be unique within the list.
            items(conflicts.value, key = { it.action.id }) { conflict ->
                ConflictCard(conflict, repository) { reload(scope, repository, conflicts, summary) }
            }
        }
    }
}

@Composable
private fun SyncMetric(label: String, count: Int, color: Color, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BgSecondary)
    ) {
        Column(modifier = Modifier.padding(15.dp)) {
            Text(text = count.toString(), color = color, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
            Text(text = label, color = TextSecondary)
        }
    }
}

/**
 * Renders one conflict as a field-by-field diff with two resolution buttons. It is internal rather
 * than private, so it can be used outside this file.
 */
@Composable
internal fun ConflictCard(
    conflict: SyncConflict,
    repository: MemberRepository,
    reload: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val localFields = conflict.local
    // A null server member gives an empty map. Every non-blank local field then counts as changed,
    // and its Server line shows "-".
    val serverFields = memberFields(conflict.server)
    // Only fields whose local and server values differ are shown
    val changedKeys = (localFields.keys + serverFields.keys).distinct().filter { key ->
        (localFields[key] ?: "") != (serverFields[key] ?: "")
    }

    Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = BgSecondary)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The type is turned into a title by replacing underscores with spaces and uppercasing
            // the first letter. For example, "update_member" with targetId 42 shows "Update member
            // #42".
            Text(
                text = "${conflict.action.type.replace('_', ' ').replaceFirstChar { it.uppercase() }} #${conflict.action.targetId}",
                color = TextPrimary,
                fontWeight = FontWeight.Bold
            )
            changedKeys.forEach { key ->
                Surface(shape = RoundedCornerShape(10.dp), color = BgTertiary) {
                    Row(modifier = Modifier.padding(12.dp)) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(key.replace('_', ' ').replaceFirstChar { it.uppercase() }, color = TextPrimary)
                            // A key that is missing or blank on either side shows "-". A missing
                            // key and an empty value compare equal in changedKeys, so such a pair
                            // is never listed.
                            Text("Local: ${localFields[key].orEmpty().ifBlank { "-" }}", color = TextSecondary)
                            Text("Server: ${serverFields[key].orEmpty().ifBlank { "-" }}", color = TextSecondary)
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These coroutines run in the card's own scope, which Compose cancels when the
                // card leaves composition. reload runs only after the repository call returns
                // without throwing.
                Button(
                    onClick = {
                        scope.launch {
                            // Keep local and keep server both take the conflict's queued action,
                            // the row the conflict was detected on.
                            repository.useOfflineVersion(conflict.action)
                            reload()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FacebookBlue)
                ) { Text("Keep local") }
                OutlinedButton(onClick = {
                    scope.launch {
                        repository.keepHeadquartersVersion(conflict.action)
                        reload()
                    }
                }) { Text("Keep server") }
            }
        }
    }
}

/**
 * The keys here are compared against the keys of conflict.local, so a field differs only when both
 * sides use the same snake_case name. A field that appears under a key only one side has is
 * compared against an empty value.
 */
private fun memberFields(member: Member?): Map<String, String> {
    val current = member ?: return emptyMap()
    // Null properties become empty strings, so a server member with a null field matches a local
    // empty or missing field.
    return mapOf(
        "name" to current.name.orEmpty(),
        "surname" to current.surname.orEmpty(),
        "mobile" to current.mobile.orEmpty(),
        "gender" to current.gender.orEmpty(),
        "residence" to current.residence.orEmpty(),
        "dob" to current.dob.orEmpty(),
        "place_of_birth" to current.place_of_birth.orEmpty(),
        "nextkin" to current.nextkin.orEmpty(),
        "category_id" to current.category_id.orEmpty(),
        "joining_date" to current.joining_date.orEmpty(),
        "status" to current.status.orEmpty()
    )
}
