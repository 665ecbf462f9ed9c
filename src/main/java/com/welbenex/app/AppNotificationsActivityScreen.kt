/*
 * Shows the notification list from ApiClient.getAppNotifications, one notification in a dialog,
 * and a dialog of three category switches, all driven by remembered Compose state inside
 * AppNotificationsScreen. onCreate turns the launch intent into an id to open. load() fills the
 * list and unread count and opens that id once. Opening an unread item marks it read on the server
 * and calls load() again. The switches live in NotificationRegistration.PREFS, which also receives
 * the unread count, and Done copies them to that file before posting them to the server. Every
 * request carries the installation id, plus the bearer token when one is stored.
 */
package com.welbenex.app

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.AppNotificationItem
import com.welbenex.app.api.NotificationPreferenceRequest
import com.welbenex.app.ui.theme.ErrorRed
import com.welbenex.app.ui.theme.NtcAppTheme
import com.welbenex.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * The notifications of this installation (and of the signed-in staff member, when a token is
 * stored), with the category preferences that NtcFirebaseMessagingService checks before showing a
 * push.
 */
class AppNotificationsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A push tap sends open_action with the announcement's id, which opens once the list is in.
        val openId = if (intent.getBooleanExtra("open_action", false)) intent.getIntExtra("announcement_id", 0) else 0
        setContent {
            NtcAppTheme {
                AppNotificationsScreen(openId)
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun AppNotificationsScreen(openId: Int) {
        // The same file stores the three category switches and the unread count; remember keeps
        // one handle across recompositions.
        val prefs = remember { getSharedPreferences(NotificationRegistration.PREFS, MODE_PRIVATE) }
        // With no stored login token the Authorization header is left out, as in
        // NotificationRegistration.
        val token = remember {
            // remember has no key, so a login or logout while this screen is open is not seen
            // until the composable is recreated.
            getSharedPreferences("ntc_prefs", MODE_PRIVATE).getString("token", null)?.let { "Bearer $it" }
        }
        // Sent with every request on this screen: the list fetch, the mark-read call and the
        // preference update.
        val installationId = remember { NotificationRegistration.installationId(this) }
        val scope = rememberCoroutineScope()

        var notifications by remember { mutableStateOf<List<AppNotificationItem>>(emptyList()) }
        var unread by remember { mutableStateOf(0) }
        var loading by remember { mutableStateOf(true) }
        var error by remember { mutableStateOf<String?>(null) }
        var opened by remember { mutableStateOf<AppNotificationItem?>(null) }
        // Holds the launch id until the first successful load. Clearing it there keeps later
        // reloads, such as the one after mark-read, from reopening the dialog.
        var pendingOpenId by remember { mutableStateOf(openId) }
        var showPreferences by remember { mutableStateOf(false) }
        // Missing keys read as true, so every category is on until the user switches one off and
        // presses Done.
        var radio by remember { mutableStateOf(prefs.getBoolean("radio", true)) }
        var events by remember { mutableStateOf(prefs.getBoolean("events", true)) }
        var administration by remember { mutableStateOf(prefs.getBoolean("administration", true)) }

        // Each call launches its own coroutine and earlier ones are not cancelled, so overlapping
        // calls (retry, the reload after mark-read) each write the state and the last to finish
        // wins. The finally block clears loading whether the call succeeds, fails or throws.
        fun load() {
            loading = true
            error = null
            scope.launch {
                try {
                    val response = ApiClient.instance.getAppNotifications(token, installationId = installationId)
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A null body or missing nested fields give an empty list and an unread
                        // count of 0.
                        notifications = body?.notifications?.data.orEmpty()
                        unread = body?.unread ?: 0
                        // The push badge counts on from the server's unread count.
                        prefs.edit().putInt("unread", unread).apply()
                        if (pendingOpenId != 0) {
                            // If the id is not in the fetched list, opened stays null and the
                            // request is dropped. For example, if openId is 42 and 42 is not in
                            // the list, no dialog opens and pendingOpenId still becomes 0.
                            opened = notifications.firstOrNull { it.id == pendingOpenId }
                            pendingOpenId = 0
                        }
                    } else {
                        // The previous list is not cleared, so old rows stay visible under the
                        // error card.
                        error = "Notifications could not be loaded."
                    }
                } catch (e: Exception) {
                    // Any exception, including a parse failure, is reported as a connection
                    // problem.
                    error = "Could not reach the server. Check your connection and try again."
                } finally {
                    loading = false
                }
            }
        }

        // Keyed on Unit, so it fetches once when the screen first enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { load() }

        // Opening an unread notification marks it read, then the list and count are reloaded.
        LaunchedEffect(opened?.id) {
            // Closing the dialog sets the key to null and the effect ends here. Reopening the same
            // item afterwards changes the key back, so the effect runs again.
            val item = opened ?: return@LaunchedEffect
            // Items that are already read send no request.
            if (item.read_at == null) {
                // runCatching turns a thrown error into null, so a failed mark-read leaves the
                // item unread and shows no message.
                val marked = runCatching {
                    ApiClient.instance.markNotificationRead(token, item.id, mapOf("installation_id" to installationId))
                }.getOrNull()
                // load() does not replace opened, so the key keeps its value and this effect does
                // not run again after the reload.
                if (marked?.isSuccessful == true) load()
            }
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text("Notifications")
                            // The subtitle is hidden when the count is 0.
                            if (unread > 0) {
                                Text("$unread unread", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                            }
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = { finish() }, content = `ComposableSingletons$AppNotificationsActivityKt`.backIcon)
                    },
                    actions = {
                        IconButton(
                            onClick = { showPreferences = true },
                            content = `ComposableSingletons$AppNotificationsActivityKt`.preferencesIcon
                        )
                    }
                )
            }
        ) { innerPadding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The spinner row is added above the existing rows, so the old list stays on
                // screen during a reload.
                if (loading) {
                    item(content = `ComposableSingletons$AppNotificationsActivityKt`.loadingRow)
                }
                error?.let { message ->
                    item {
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp)) {
                                Text(message, color = ErrorRed)
                                Spacer(Modifier.height(8.dp))
                                Button(onClick = { load() }, content = `ComposableSingletons$AppNotificationsActivityKt`.retryLabel)
                            }
                        }
                    }
                }
                // Shown only after loading has ended without an error, so this text never flashes
                // during the first fetch.
                if (!loading && error == null && notifications.isEmpty()) {
                    item { Text("No notifications yet.", color = TextSecondary) }
                }
                // Rows are keyed by id so they keep their identity across reloads. LazyColumn
                // rejects duplicate keys, so ids must be unique within the list.
                items(notifications, key = { it.id }) { item ->
                    NotificationRow(item) { opened = item }
                }
                item(content = `ComposableSingletons$AppNotificationsActivityKt`.bottomSpacer)
            }
        }

        // Both Done and dismissing clear opened, which closes the dialog and sets the mark-read
        // effect's key to null.
        opened?.let { item ->
            AlertDialog(
                onDismissRequest = { opened = null },
                confirmButton = {
                    TextButton(onClick = { opened = null }, content = `ComposableSingletons$AppNotificationsActivityKt`.doneLabel)
                },
                title = { Text(item.title) },
                text = {
                    Column {
                        Text(item.body)
                        // sent_at is shown as the server's string without reformatting. When it is
                        // null, neither the spacer nor the line is drawn.
                        item.sent_at?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, style = MaterialTheme.typography.bodySmall, color = TextSecondary)
                        }
                    }
                }
            )
        }

        // Tapping outside only hides the dialog, so unsaved switch changes remain and show on the
        // next open. Only Not now restores the stored values.
        if (showPreferences) {
            AlertDialog(
                onDismissRequest = { showPreferences = false },
                icon = {
                    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary, content = `ComposableSingletons$AppNotificationsActivityKt`.notificationIcon)
                },
                title = { Text("Notification preferences") },
                text = {
                    Column {
                        // Switches change only the remembered state; nothing is written until
                        // Done.
                        PreferenceRow("Radio", radio) { radio = it }
                        PreferenceRow("Church events", events) { events = it }
                        PreferenceRow("Administration", administration) { administration = it }
                    }
                },
                // Done keeps the choices on this device and sends them to the server.
                confirmButton = {
                    TextButton(
                        onClick = {
                            showPreferences = false
                            prefs.edit()
                                .putBoolean("radio", radio)
                                .putBoolean("events", events)
                                .putBoolean("administration", administration)
                                .apply()
                            val request = NotificationPreferenceRequest(installationId, radio, events, administration)
                            scope.launch {
                                // A thrown error becomes null and is handled the same way as a
                                // non-success response.
                                val sent = runCatching {
                                    ApiClient.instance.updateNotificationPreferences(token, request)
                                }.getOrNull()
                                // True both for a null result and for a non-2xx response.
                                if (sent?.isSuccessful != true) {
                                    // The local save above has already happened, so after this
                                    // toast the phone and the server hold different choices.
                                    Toast.makeText(
                                        this@AppNotificationsActivity,
                                        "Preferences saved on this phone but not on the server.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        },
                        content = `ComposableSingletons$AppNotificationsActivityKt`.doneLabel
                    )
                },
                // Not now drops the unsaved choices.
                dismissButton = {
                    TextButton(
                        onClick = {
                            showPreferences = false
                            radio = prefs.getBoolean("radio", true)
                            events = prefs.getBoolean("events", true)
                            administration = prefs.getBoolean("administration", true)
                        },
                        content = `ComposableSingletons$AppNotificationsActivityKt`.notNowLabel
                    )
                }
            )
        }
    }

    /**
     * Unread items, those with a null read_at, get a bold title. The title is cut with an ellipsis
     * at one line and the body at two.
     */
    @Composable
    private fun NotificationRow(item: AppNotificationItem, onClick: () -> Unit) {
        Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary, content = `ComposableSingletons$AppNotificationsActivityKt`.notificationIcon)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        item.title,
                        fontWeight = if (item.read_at == null) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(item.body, maxLines = 2, overflow = TextOverflow.Ellipsis, color = TextSecondary)
                    // Any category other than "radio" or "events" is labelled Administration.
                    // listOfNotNull drops a null sent_at, which leaves just the category.
                    Text(
                        listOfNotNull(
                            when (item.category) { "radio" -> "Radio"; "events" -> "Church event"; else -> "Administration" },
                            item.sent_at
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = TextSecondary
                    )
                }
            }
        }
    }

    /**
     * Stateless: the caller holds the checked value and updates it in onCheckedChange.
     */
    @Composable
    private fun PreferenceRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}
