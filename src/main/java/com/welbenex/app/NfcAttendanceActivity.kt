/*
 * Runs an NFC check-in screen. While the activity is resumed, the adapter stays in reader mode,
 * and each tapped tag's ID becomes an uppercase hex string pushed into a shared flow that the
 * Compose screen collects. The screen sends that ID to the attendance scan endpoint, or to the
 * card-link endpoint when a member has been picked in assignment mode. Each reply becomes status
 * text, a full-screen confirmation, and a tone plus vibration. A single busy flag keeps one
 * request in flight at a time, and summary data is reloaded through a scope extension that writes
 * into the state holders handed to it.
 */
package com.welbenex.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.ChurchServiceInfo
import com.welbenex.app.api.Member
import com.welbenex.app.api.NfcCardRequest
import com.welbenex.app.api.NfcScanRequest
import com.welbenex.app.ui.components.NtcTopBar
import com.welbenex.app.ui.components.ScreenIntro
import com.welbenex.app.ui.components.SectionHeader
import com.welbenex.app.ui.theme.NtcAppTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * The activity is its own reader callback, so tag IDs reach the composable through fields it
 * shares with the activity rather than through intents.
 */
class NfcAttendanceActivity : ComponentActivity(), NfcAdapter.ReaderCallback {
    /**
     * Stays null on a device without an NFC adapter. Every use goes through a safe call, so such a
     * device shows the "turned off" card and never emits tags.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Has no replay, so an ID emitted before the screen starts collecting is lost. The extra
     * buffer of 4 lets the callback's non-suspending tryEmit succeed while up to four IDs wait for
     * the collector; beyond that, tryEmit returns false and the ID is dropped.
     */
    private val tagEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * Sampled only in onResume. Switching NFC on in settings and returning to the app updates the
     * status card, but a change made while the screen stays resumed is not seen.
     */
    private val nfcEnabled = MutableStateFlow(false)
    /**
     * One generator on the notification stream at maximum volume is reused for every feedback tone
     * and released in onDestroy.
     */
    private val toneGenerator: ToneGenerator by lazy {
        // The generator is lazy, so it is created on the first call that uses it.
        ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
    }

    /**
     * The adapter is fetched before the UI is set. The screen reads nfcEnabled, which stays false
     * until onResume sets it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        setContent {
            NtcAppTheme {
                NfcAttendanceScreen()
            }
        }
    }

    /**
     * Reader mode is switched on here and off in onPause, so tags are delivered only while this
     * screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        nfcEnabled.value = nfcAdapter?.isEnabled == true
        // All four tag technologies are polled. NDEF checking is skipped because only the tag ID
        // is used, never its contents.
        val flags = NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        nfcAdapter?.enableReaderMode(this, this, flags, null)
    }

    /**
     * Disabled before calling super, so reader mode is torn down while the activity is still in
     * its resumed state.
     */
    override fun onPause() {
        nfcAdapter?.disableReaderMode(this)
        super.onPause()
    }

    /**
     * A failure in release is swallowed so that super.onDestroy still runs.
     */
    override fun onDestroy() {
        runCatching { toneGenerator.release() }
        super.onDestroy()
    }

    override fun onTagDiscovered(tag: Tag) {
        // Each ID byte becomes two uppercase hex digits; negative bytes format as unsigned. For
        // example, bytes 0x04, 0xA1, 0x3F give "04A13F".
        val uid = tag.id.joinToString(separator = "") { byte -> "%02X".format(byte) }
        // The callback is not a coroutine, so the non-suspending tryEmit is used. Its false result
        // on a full buffer is ignored, which means that tap is simply dropped.
        tagEvents.tryEmit(uid)
    }

    /**
     * Plays a tone and a vibration for one outcome. Each sits in its own runCatching, so a failure
     * in audio does not stop the vibration and neither failure reaches the caller.
     */
    internal fun playFeedback(kind: ConfirmationKind) {
        runCatching {
            val tone = when (kind) {
                ConfirmationKind.SUCCESS -> ToneGenerator.TONE_PROP_ACK
                ConfirmationKind.DUPLICATE -> ToneGenerator.TONE_PROP_NACK
                ConfirmationKind.ERROR -> ToneGenerator.TONE_SUP_ERROR
            }
            // Errors sound for 450 ms; success and duplicate sound for 250 ms.
            val duration = if (kind == ConfirmationKind.ERROR) 450 else 250
            toneGenerator.startTone(tone, duration)
        }

        @Suppress("DEPRECATION")
        runCatching {
            // From API 31 the vibrator comes from VibratorManager; older versions use the
            // deprecated service lookup, which the suppression above covers.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            // Devices without a vibrator skip the rest of the block; the tone has already played.
            if (!vibrator.hasVibrator()) return@runCatching

            // Patterns alternate off and on durations in ms, starting with a zero delay. Success
            // is one 120 ms pulse, duplicate is two 80 ms pulses 90 ms apart, and error is two 220
            // ms pulses 100 ms apart.
            val pattern = when (kind) {
                ConfirmationKind.SUCCESS -> longArrayOf(0, 120)
                ConfirmationKind.DUPLICATE -> longArrayOf(0, 80, 90, 80)
                ConfirmationKind.ERROR -> longArrayOf(0, 220, 100, 220)
            }
            // A repeat index of -1 plays the pattern once. Devices before API 26 use the older
            // array overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                vibrator.vibrate(pattern, -1)
            }
        }
    }

    /**
     * Each outcome selects its own tone, vibration pattern, background colour, icon and button
     * label.
     */
    internal enum class ConfirmationKind { SUCCESS, DUPLICATE, ERROR }

    /**
     * Feeds the full-screen result view. member is left null for errors, which hides the initials
     * circle and name block.
     */
    internal data class ScanConfirmation(
        val kind: ConfirmationKind,
        val title: String,
        val message: String,
        val member: Member? = null,
    )

    /**
     * Declared inside the activity so it can read tagEvents and nfcEnabled and call playFeedback
     * directly.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    internal fun NfcAttendanceScreen() {
        /**
         * Remembered, so the preferences object and the header built from it are looked up once
         * per composition, not on every recomposition.
         */
        val prefs = remember { getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE) }
        /**
         * The header is built once when the screen first composes and then reused for every
         * request made from it.
         */
        val bearer = remember { "Bearer ${prefs.getString("token", "")}" }
        val scope = rememberCoroutineScope()
        val enabled by nfcEnabled.collectAsState()

        var linkMode by remember { mutableStateOf(false) }
        var selectedMember by remember { mutableStateOf<Member?>(null) }
        var memberSearch by remember { mutableStateOf("") }
        var memberResults by remember { mutableStateOf<List<Member>>(emptyList()) }
        /**
         * These values are kept as MutableState objects, not just delegates, because
         * refreshSummary passes the objects to a scope extension that writes into them from its
         * own coroutine.
         */
        val checkinCountState = remember { mutableStateOf(0) }
        var checkinCount by checkinCountState
        val attendanceDateState = remember { mutableStateOf("") }
        var attendanceDate by attendanceDateState
        val servicesState = remember { mutableStateOf<List<ChurchServiceInfo>>(emptyList()) }
        var services by servicesState
        val selectedServiceIdState = remember { mutableStateOf<Int?>(null) }
        var selectedServiceId by selectedServiceIdState
        val recentCheckinsState = remember { mutableStateOf<List<Member>>(emptyList()) }
        var recentCheckins by recentCheckinsState
        val statusState = remember { mutableStateOf("Hold a member card against the back of this phone.") }
        var status by statusState
        val successState = remember { mutableStateOf<Boolean?>(null) }
        var success by successState
        var busy by remember { mutableStateOf(false) }
        var confirmation by remember { mutableStateOf<ScanConfirmation?>(null) }
        /**
         * The tag collector is started once and never restarted. These wrappers let it read the
         * current assignment mode and chosen member at the moment each tag arrives.
         */
        val latestLinkMode by rememberUpdatedState(linkMode)
        val latestSelectedMember by rememberUpdatedState(selectedMember)

        /**
         * Wraps the scope extension with this screen's token and state holders. It is called from
         * plain lambdas, so it starts the load without suspending.
         */
        fun refreshSummary() {
            scope.refreshSummary(bearer, selectedServiceIdState, checkinCountState, attendanceDateState, recentCheckinsState, servicesState, successState, statusState)
        }

        /**
         * The busy check makes a tap that arrives during a request do nothing. busy is cleared
         * only after the reply or failure has been handled.
         */
        fun scanAttendance(uid: String) {
            if (busy) return
            busy = true
            status = "Reading card…"
            // runCatching turns a thrown call, such as a network error, into the onFailure branch.
            // Any HTTP reply, including error codes, reaches onSuccess and is sorted by code
            // below.
            scope.launch {
                runCatching {
                    ApiClient.instance.scanNfcAttendance(
                        bearer,
                        NfcScanRequest(uid, selectedServiceId),
                    )
                }.onSuccess { response ->
                    when {
                        // The reply's duplicate flag picks the kind, the title and the feedback
                        // together. For example, duplicate=true gives DUPLICATE, "Already
                        // Recorded" and the double short pulse. A missing body falls back to the
                        // default texts and to SUCCESS.
                        response.isSuccessful -> {
                            val body = response.body()
                            val member = body?.member
                            success = true
                            status = body?.message ?: "Attendance recorded."
                            confirmation = ScanConfirmation(
                                kind = if (body?.duplicate == true) {
                                    ConfirmationKind.DUPLICATE
                                } else {
                                    ConfirmationKind.SUCCESS
                                },
                                title = if (body?.duplicate == true) "Already Recorded" else "Attendance Recorded",
                                message = body?.message ?: "Attendance has been recorded successfully.",
                                member = member,
                            )
                            playFeedback(
                                if (body?.duplicate == true) ConfirmationKind.DUPLICATE
                                else ConfirmationKind.SUCCESS,
                            )
                            // The summary is reloaded only after a recorded scan, so the count and
                            // the recent list update after every successful tap.
                            refreshSummary()
                        }
                        // A 422 reply is treated as an unrecognised card. It shows no confirmation
                        // and plays no sound, and the neutral icon returns so staff can switch to
                        // assignment mode.
                        response.code() == 422 -> {
                            success = null
                            status = "Unknown card. Search and assign it to a member."
                            confirmation = null
                        }
                        // A 409 reply means the card belongs to someone else. The server's
                        // "message" field is shown if present; otherwise the status text just set
                        // is used.
                        response.code() == 409 -> {
                            success = false
                            status = "This card is already assigned to another member."
                            val message = apiError(response.errorBody()?.string(), status)
                            confirmation = ScanConfirmation(ConfirmationKind.ERROR, "Card Conflict", message)
                            playFeedback(ConfirmationKind.ERROR)
                        }
                        else -> {
                            // Any other code is a generic failure, again preferring the server's
                            // message over the fixed text.
                            success = false
                            status = "Card could not be processed. Try again."
                            val message = apiError(response.errorBody()?.string(), status)
                            confirmation = ScanConfirmation(ConfirmationKind.ERROR, "Scan Failed", message)
                            playFeedback(ConfirmationKind.ERROR)
                        }
                    }
                }.onFailure {
                    // When the call throws, no error body exists, so the fixed text is used for
                    // both the status and the confirmation.
                    success = false
                    status = "Card could not be processed. Try again."
                    confirmation = ScanConfirmation(
                        kind = ConfirmationKind.ERROR,
                        title = "Scan Failed",
                        message = "Card could not be processed. Try again.",
                    )
                    playFeedback(ConfirmationKind.ERROR)
                }
                // Runs after either branch, so the screen accepts the next tap once this one is
                // fully handled.
                busy = false
            }
        }

        /**
         * Links the tapped card to the chosen member, with the same single-request guard as
         * scanAttendance. No attendance is recorded here, and the summary is not reloaded.
         */
        fun linkCard(uid: String, member: Member) {
            if (busy) return
            busy = true
            status = "Linking card…"
            scope.launch {
                runCatching {
                    ApiClient.instance.linkNfcCard(bearer, NfcCardRequest(member.id, uid))
                }.onSuccess { response ->
                    if (response.isSuccessful) {
                        success = true
                        status = "Card linked. Hold the same card again to record attendance."
                        confirmation = ScanConfirmation(
                            kind = ConfirmationKind.SUCCESS,
                            title = "Card Linked",
                            message = "Hold the same card again to complete this check-in.",
                            member = member,
                        )
                        // Leaving assignment mode means the next tap of the same card goes through
                        // scanAttendance and records the check-in.
                        selectedMember = null
                        linkMode = false
                        playFeedback(ConfirmationKind.SUCCESS)
                    } else {
                        // Any non-2xx link reply keeps the member selected and assignment mode on,
                        // so staff can tap again without searching again.
                        success = false
                        status = "Card could not be linked. Search for the member and try again."
                        val message = apiError(response.errorBody()?.string(), status)
                        confirmation = ScanConfirmation(ConfirmationKind.ERROR, "Link Failed", message)
                        playFeedback(ConfirmationKind.ERROR)
                    }
                }.onFailure {
                    success = false
                    status = "Card could not be linked. Search for the member and try again."
                    confirmation = ScanConfirmation(
                        kind = ConfirmationKind.ERROR,
                        title = "Link Failed",
                        message = "Card could not be linked. Search for the member and try again.",
                    )
                    playFeedback(ConfirmationKind.ERROR)
                }
                busy = false
            }
        }

        /**
         * Keyed on Unit, so it runs once while the screen is in composition and is cancelled when
         * it leaves. The summary load is started first, and then tag IDs are collected until
         * cancellation.
         */
        LaunchedEffect(Unit) {
            refreshSummary()
            // A tag that arrives while a request is running is discarded, not queued.
            tagEvents.collect { uid ->
                if (busy) return@collect
                // While assigning a card to a chosen member, the tapped card is linked instead of scanned.
                val member = latestSelectedMember
                if (latestLinkMode && member != null) linkCard(uid, member) else scanAttendance(uid)
            }
        }

        /**
         * Keyed on the confirmation value, so a different confirmation cancels the pending wait
         * and starts a new one. A null value just ends the effect.
         */
        LaunchedEffect(confirmation) {
            if (confirmation == null) return@LaunchedEffect
            // 15,000 ms, that is 15 seconds, before the confirmation clears itself and the neutral
            // status returns.
            delay(15_000)
            confirmation = null
            success = null
            status = "Hold a member card against the back of this phone."
        }

        /**
         * The header shows the stored user name and role, falling back to "Staff" when either key
         * is absent.
         */
        Scaffold(
            topBar = {
                NtcTopBar(
                    userName = prefs.getString("user_name", "Staff") ?: "Staff",
                    role = prefs.getString("user_role", "Staff") ?: "Staff",
                    subtitle = "NFC Attendance",
                    onBack = { finish() },
                )
            },
        ) { padding ->
            val activeConfirmation = confirmation
            // The confirmation replaces the whole list. Tag taps are still handled while it shows,
            // because the collector does not look at it.
            if (activeConfirmation != null) {
                ConfirmationScreen(
                    confirmation = activeConfirmation,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    onDismiss = {
                        confirmation = null
                        success = null
                        status = "Hold a member card against the back of this phone."
                    },
                )
            } else {
                // imePadding keeps the member search field above the keyboard in assignment mode.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .imePadding()
                        .navigationBarsPadding(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                item {
                    ScreenIntro(
                        eyebrow = "NFC ATTENDANCE",
                        title = "Check In Members",
                        body = "Hold a member card against the back of this phone.",
                    )
                }

                // Colour and wording follow nfcEnabled, so this card changes only when onResume
                // samples the adapter again.
                item {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = if (enabled) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer,
                        ),
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(
                                if (enabled) "NFC is ready" else "NFC is turned off",
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                if (enabled) "Keep this screen open while members tap their cards."
                                else "Turn on NFC in the phone settings, then return here.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                item {
                    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("Service", fontWeight = FontWeight.Bold)
                            // With no services loaded, no chip is shown and selectedServiceId
                            // stays null, which is what each scan request then carries.
                            if (services.isEmpty()) {
                                Text(
                                    "No custom services are configured. Check-in will be marked as General Service.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            } else {
                                Row(
                                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Tapping a chip sets that service, even if it is already
                                    // selected, so a chip cannot be cleared back to null. It also
                                    // drops any confirmation and reloads the summary for that
                                    // service.
                                    services.forEach { service ->
                                        FilterChip(
                                            selected = selectedServiceId == service.id,
                                            onClick = {
                                                selectedServiceId = service.id
                                                confirmation = null
                                                refreshSummary()
                                            },
                                            label = {
                                                Text(service.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                item {
                    // Each toggle clears the chosen member. The search text and results are kept,
                    // so reopening assignment mode shows the previous search.
                    OutlinedButton(
                        onClick = {
                            linkMode = !linkMode
                            selectedMember = null
                            status = if (linkMode) {
                                "Search a member, then tap their card."
                            } else {
                                "Hold a member card against the back of this phone."
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { contentDescription = "Assign new member card" },
                    ) {
                        Text(if (linkMode) "Cancel Card Assignment" else "Assign New Member Card")
                    }
                }

                // The assignment card exists only in link mode; otherwise taps always go to
                // scanAttendance.
                if (linkMode) {
                    item {
                        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Text("Card Assignment", fontWeight = FontWeight.Bold)
                                // Each keystroke clears the chosen member and any confirmation,
                                // then starts its own search coroutine. The field is disabled once
                                // a member is chosen, so "Change" is the only way back to
                                // searching.
                                OutlinedTextField(
                                    value = memberSearch,
                                    onValueChange = {
                                        memberSearch = it
                                        selectedMember = null
                                        confirmation = null
                                        success = null
                                        status = "Hold a member card against the back of this phone."
                                        scope.launch {
                                            // A blank query yields an empty list without a network
                                            // call. Otherwise the trimmed query is sent, and a
                                            // failed call or missing body also yields an empty
                                            // list.
                                            val results = if (it.isBlank()) emptyList() else {
                                                runCatching { ApiClient.instance.searchNfcMembers(bearer, it.trim()) }
                                                    .getOrNull()
                                                    ?.body()
                                                    .orEmpty()
                                            }
                                            // A reply to an earlier query, or one arriving after a
                                            // pick or "Change", is dropped.
                                            if (memberSearch == it && selectedMember == null) memberResults = results
                                        }
                                    },
                                    label = { Text("Find member") },
                                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true,
                                    enabled = selectedMember == null,
                                )

                                // Shown once a result is tapped; the next tapped card is then
                                // linked to this member.
                                if (selectedMember != null) {
                                    Text("Selected member", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                                    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Center,
                                        ) {
                                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                                Text(
                                                    selectedMember?.name.orEmpty(),
                                                    fontWeight = FontWeight.Bold,
                                                    textAlign = TextAlign.Center,
                                                )
                                                Text(
                                                    "Now tap the member’s card",
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                            }
                                            // Clears the choice, the query and the results
                                            // together, so the field re-enables empty.
                                            TextButton(
                                                onClick = {
                                                    selectedMember = null
                                                    memberSearch = ""
                                                    memberResults = emptyList()
                                                },
                                            ) {
                                                Text("Change")
                                            }
                                        }
                                    }
                                }

                                // Results and the "No matching member" line are mutually
                                // exclusive. That line appears only when the query is non-blank,
                                // no member is chosen and the result list is empty.
                                if (memberResults.isNotEmpty()) {
                                    Text("Results", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                                    // The fixed 220 dp height gives this inner lazy list bounded
                                    // height, which Compose needs for a lazy list nested inside
                                    // another lazy list.
                                    LazyColumn(
                                        modifier = Modifier.fillMaxWidth().height(220.dp),
                                        verticalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        // Keyed by member id, so ids in one result list must be
                                        // unique.
                                        items(memberResults, key = { it.id }) { member ->
                                            OutlinedButton(
                                                onClick = {
                                                    selectedMember = member
                                                    memberResults = emptyList()
                                                    confirmation = null
                                                    success = null
                                                    status = "Now tap the ${member.name.orEmpty()} member card."
                                                },
                                                modifier = Modifier.fillMaxWidth(),
                                            ) {
                                                Text(member.name.orEmpty(), modifier = Modifier.fillMaxWidth())
                                            }
                                        }
                                    }
                                } else if (memberSearch.isNotBlank() && selectedMember == null) {
                                    Text(
                                        "No matching member.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }

                // success is tri-state: true shows the check icon and primary container, false
                // shows the error icon and error container, and null shows the contactless icon on
                // white.
                item {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = when (success) {
                                true -> MaterialTheme.colorScheme.primaryContainer
                                false -> MaterialTheme.colorScheme.errorContainer
                                else -> Color.White
                            },
                        ),
                    ) {
                        Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                when (success) {
                                    true -> Icons.Default.CheckCircle
                                    false -> Icons.Default.Error
                                    null -> Icons.Default.Contactless
                                },
                                contentDescription = null,
                                modifier = Modifier.size(72.dp),
                                tint = when (success) {
                                    true -> Color(0xFF1B5E20)
                                    false -> Color(0xFFB71C1C)
                                    null -> MaterialTheme.colorScheme.primary
                                },
                            )
                            Spacer(Modifier.height(12.dp))
                            // While busy, the status text is overridden with a fixed reading
                            // message.
                            Text(if (busy) "Reading card…" else status, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                if (selectedMember == null) "Attendance taps record immediately."
                                else "The next card tapped will be linked to the selected member.",
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // The count's noun is singular only for exactly one: 1 gives "1 check-in", while 0
                // or 2 give "0 check-ins" and "2 check-ins". The suffix depends on whether a
                // service is selected.
                item {
                    SectionHeader(
                        title = "Recent Check-ins",
                        subtitle = if (selectedServiceId == null) {
                            "$checkinCount check-in${if (checkinCount == 1) "" else "s"} today"
                        } else {
                            "$checkinCount check-in${if (checkinCount == 1) "" else "s"} for selected service"
                        },
                    )
                }

                // An empty recent list is shown in the error-styled card rather than as an empty
                // section.
                if (recentCheckins.isEmpty()) {
                    item {
                        ErrorCard("No NFC check-ins yet for today. Hold a linked card against the phone to begin.")
                    }
                } else {
                    // Keyed by member id, so the same id must not appear twice in the recent list.
                    items(recentCheckins, key = { it.id }) { member ->
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            modifier = Modifier.semantics {
                                contentDescription = "Recent check-in ${member.name}"
                            },
                        ) {
                            Row(
                                modifier = Modifier.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    tint = Color(0xFF1B5E20),
                                )
                                Spacer(Modifier.size(12.dp))
                                Text(
                                    member.name.orEmpty(),
                                    modifier = Modifier.weight(1f),
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
                }
            }
        }
    }

    /**
     * Full-screen result view. The kind chooses the background colour, the icon and the button
     * label, and the dismiss callback clears the confirmation and status in the caller.
     */
    @Composable
    private fun ConfirmationScreen(
        confirmation: ScanConfirmation,
        modifier: Modifier = Modifier,
        onDismiss: () -> Unit,
    ) {
        // These colours apply only to this view; the status card in the list uses theme colours.
        val background = when (confirmation.kind) {
            ConfirmationKind.SUCCESS -> Color(0xFF15803D)
            ConfirmationKind.DUPLICATE -> Color(0xFFD97706)
            ConfirmationKind.ERROR -> Color(0xFFB91C1C)
        }
        val member = confirmation.member
        // The polite live region makes accessibility services announce the new result. Vertical
        // scrolling keeps the button reachable when a long name and message overflow a short
        // screen.
        Column(
            modifier = modifier
                .background(background)
                .semantics {
                    liveRegion = LiveRegionMode.Polite
                }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                when (confirmation.kind) {
                    ConfirmationKind.SUCCESS -> Icons.Default.CheckCircle
                    ConfirmationKind.DUPLICATE -> Icons.Default.Warning
                    ConfirmationKind.ERROR -> Icons.Default.Error
                },
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = Color.White,
            )
            Spacer(Modifier.height(18.dp))
            // Locale.ROOT keeps upper-casing independent of the device language.
            Text(
                confirmation.title.uppercase(Locale.ROOT),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
            )
            // The initials circle and full name appear only for confirmations that carry a member;
            // errors skip straight to the message.
            if (member != null) {
                Spacer(Modifier.height(24.dp))
                Box(
                    modifier = Modifier
                        .size(132.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.22f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = memberInitials(member),
                        color = Color.White,
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(18.dp))
                // Long names wrap up to three lines and then end in an ellipsis.
                Text(
                    text = fullName(member),
                    color = Color.White,
                    fontSize = 32.sp,
                    lineHeight = 38.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
            Spacer(Modifier.height(14.dp))
            // The message is capped at four lines, so a long server message is cut off.
            Text(
                confirmation.message,
                color = Color.White,
                fontSize = 17.sp,
                lineHeight = 24.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
            Spacer(Modifier.height(28.dp))
            OutlinedButton(
                onClick = onDismiss,
                border = BorderStroke(1.dp, Color.White),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color.White,
                ),
            ) {
                Icon(Icons.Default.Contactless, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // Errors invite a retry and other kinds invite the next card. Both simply dismiss
                // the view.
                Text(if (confirmation.kind == ConfirmationKind.ERROR) "Try Again" else "Scan Next Card")
            }
        }
    }

    /**
     * Trims both names and drops empty ones before joining. For example, " Ada " and null give
     * "Ada", while both blank give "Member #12" for id 12.
     */
    private fun fullName(member: Member): String {
        val parts = listOfNotNull(
            member.name?.trim()?.takeIf { it.isNotEmpty() },
            member.surname?.trim()?.takeIf { it.isNotEmpty() },
        )
        return parts.joinToString(" ").ifBlank { "Member #${member.id}" }
    }

    /**
     * Takes the first character of each trimmed name and uppercases them. For example, "ada" and
     * "lovelace" give "AL". A whitespace-only name contributes nothing, and with no letters at all
     * the result is "M".
     */
    private fun memberInitials(member: Member): String {
        val initials = listOfNotNull(
            member.name?.trim()?.firstOrNull(),
            member.surname?.trim()?.firstOrNull(),
        ).joinToString("").uppercase(Locale.ROOT)
        return initials.ifBlank { "M" }
    }

    /**
     * Shared warning-styled card. Here it only shows the empty recent-check-ins notice.
     */
    @Composable
    private fun ErrorCard(message: String) {
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Warning, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text(message)
            }
        }
    }

    /**
     * Reads the "message" field of a JSON error body. A null body becomes empty text, which fails
     * to parse, so the result is the fallback. For example, {"message":"Card in use"} gives "Card
     * in use", while plain text or JSON without that key gives the fallback.
     */
    internal fun apiError(body: String?, fallback: String): String {
        return try {
            JSONObject(body.orEmpty()).getString("message")
        } catch (_: Exception) {
            fallback
        }
    }
}
