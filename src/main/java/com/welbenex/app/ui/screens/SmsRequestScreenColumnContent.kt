/*
 * Builds the Compose form for a branch SMS request, with template chips, an audience menu, a
 * recipient number or registration date range, the message, an optional schedule, a notice, the
 * estimate and a submit button. All state lives in MutableState holders owned by the caller and
 * passed down. Each handler that edits a request field also clears estimate and notice, so any
 * change after a quote sends the user back to the quote step. submitRequest runs a two-press flow
 * on the given scope: with no estimate it fetches a quote, and with one it files the request and
 * reloads the request list.
 */
package com.welbenex.app.ui.screens

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welbenex.app.api.SmsRequestItem
import com.welbenex.app.api.SmsTemplateItem
import com.welbenex.app.ui.components.LogoLoader
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only stores the expanded flag and leaves estimate and notice alone, because opening or closing
 * the menu does not change the request.
 */
private fun MutableState<Boolean>.audienceExpandedChange() = { next: Boolean ->
    value = next
}

/**
 * Returns the onValueChange lambda for the phone field. Clearing estimate puts the button back
 * into quote mode, so a changed number cannot be sent under a quote made for the old one.
 */
private fun MutableState<String>.recipientMobileChange(
    estimate: MutableState<Pair<Int, Double>?>,
    notice: MutableState<Pair<Boolean, String>?>,
) = { next: String ->
    value = next
    estimate.value = null
    notice.value = null
}

/**
 * The start date, end date, message and schedule handlers below follow the same write-then-reset
 * pattern, each for its own field.
 */
private fun MutableState<String>.dateFromChange(
    estimate: MutableState<Pair<Int, Double>?>,
    notice: MutableState<Pair<Boolean, String>?>,
) = { next: String ->
    value = next
    estimate.value = null
    notice.value = null
}

private fun MutableState<String>.dateToChange(
    estimate: MutableState<Pair<Int, Double>?>,
    notice: MutableState<Pair<Boolean, String>?>,
) = { next: String ->
    value = next
    estimate.value = null
    notice.value = null
}

private fun MutableState<String>.messageChange(
    estimate: MutableState<Pair<Int, Double>?>,
    notice: MutableState<Pair<Boolean, String>?>,
) = { next: String ->
    value = next
    estimate.value = null
    notice.value = null
}

private fun MutableState<String>.scheduledForChange(
    estimate: MutableState<Pair<Int, Double>?>,
    notice: MutableState<Pair<Boolean, String>?>,
) = { next: String ->
    value = next
    estimate.value = null
    notice.value = null
}

@Composable
fun messageLabel() {
    Text("Message")
}

@Composable
private fun templateLabel(item: SmsTemplateItem) {
    Text(item.label)
}

@Composable
private fun phoneLabel() {
    Text("Recipient mobile number")
}

@Composable
private fun phoneSupport() {
    Text(
        text = "The recipient will be confirmed when HQ calculates the cost.",
        color = TextSecondary,
    )
}

@Composable
private fun messagePlaceholder() {
    Text("Write your message")
}

/**
 * Shows the part count from smsSegments against a limit of 5. The text switches to the error color
 * only above 5, so exactly 5 parts still shows as secondary.
 */
@Composable
private fun messageSupportingText(message: MutableState<String>) {
    Text(
        text = "${smsSegments(message.value)}/5 SMS part(s) max",
        color = if (smsSegments(message.value) > 5) {
            MaterialTheme.colorScheme.error
        } else {
            TextSecondary
        },
    )
}

/**
 * The text colors here pair with the container colors that the notice Surface chooses from the
 * same isError flag.
 */
@Composable
private fun noticeContent(
    noticeText: String,
    isError: Boolean,
) {
    Text(
        text = noticeText,
        modifier = Modifier.padding(12.dp),
        color = if (isError) {
            MaterialTheme.colorScheme.onErrorContainer
        } else {
            MaterialTheme.colorScheme.onPrimaryContainer
        },
    )
}

/**
 * Shows the loader while a call is running. Otherwise the label follows estimate: null means the
 * next press asks for a quote, and a value means it sends the request.
 */
@Composable
private fun submitLabel(
    loading: MutableState<Boolean>,
    estimate: MutableState<Pair<Int, Double>?>,
) {
    if (loading.value) {
        LogoLoader(size = 24)
    } else {
        Text(if (estimate.value == null) "Continue to cost review" else "Send to HQ for approval")
    }
}

/**
 * labels maps audience keys to display text. getValue throws if audience.value is not one of its
 * keys, so audience must always hold one of them. Because labels is a LinkedHashMap, the menu
 * items appear in the caller's insertion order. The field is disabled and read-only, so it is
 * opened only through ExposedDropdownMenuBox via menuAnchor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.audienceMenu(
    labels: LinkedHashMap<String, String>,
    audience: MutableState<String>,
    audienceExpanded: MutableState<Boolean>,
    estimate: MutableState<Pair<Int, Double>?>,
    notice: MutableState<Pair<Boolean, String>?>,
) {
    OutlinedTextField(
        value = labels.getValue(audience.value),
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        enabled = false,
        readOnly = true,
        label = { Text("Sending to") },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(audienceExpanded.value)
        },
    )
    ExposedDropdownMenu(
        expanded = audienceExpanded.value,
        onDismissRequest = {
            audienceExpanded.value = false
        },
    ) {
        // Picking an option stores its key, drops any quote because the recipients may differ, and
        // closes the menu.
        for (option in labels.entries) {
            DropdownMenuItem(
                onClick = {
                    audience.value = option.key
                    estimate.value = null
                    notice.value = null
                    audienceExpanded.value = false
                },
                text = {
                    Text(option.value)
                },
            )
        }
    }
}

// The first press asks for a quote; once an estimate is shown, the next press submits the request.
fun submitRequest(
    scope: CoroutineScope,
    context: Context,
    notice: MutableState<Pair<Boolean, String>?>,
    auth: String,
    loading: MutableState<Boolean>,
    audience: MutableState<String>,
    message: MutableState<String>,
    campaignRequestId: MutableState<String>,
    scheduledFor: MutableState<String>,
    recipientMobile: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    estimate: MutableState<Pair<Int, Double>?>,
    requestsLoading: MutableState<Boolean>,
    requestsError: MutableState<String>,
    requests: MutableState<List<SmsRequestItem>>,
): () -> Unit = {
    scope.launch {
        // Set before any network work so that submitLabel shows the loader for the whole call.
        loading.value = true
        val result = runCatching {
            // The same body is built for both presses. campaignRequestId goes out with whatever
            // value it held before, so the quote call sends the earlier id and the request call
            // sends the UUID created when the quote came back.
            val body = mutableMapOf(
                "targetMode" to audience.value,
                "messageBody" to message.value,
                "campaignRequestId" to campaignRequestId.value
            )
            // The schedule is sent only when it is not blank; otherwise the key is left out.
            if (scheduledFor.value.isNotBlank()) {
                body["scheduledFor"] = scheduledFor.value
            }

            // An individual audience sends only recipientMobile. Other audiences send createdFrom
            // and createdTo together when either one is filled, so if only the start date is set,
            // createdTo goes out blank.
            if (audience.value == "individual") {
                body["recipientMobile"] = recipientMobile.value
            } else if (dateFrom.value.isNotBlank() || dateTo.value.isNotBlank()) {
                body["createdFrom"] = dateFrom.value
                body["createdTo"] = dateTo.value
            }
            // A null estimate means this press is the quote step. A stored estimate means the user
            // has seen the cost and this press submits.
            if (estimate.value == null) {
                notice.value = false to "Reviewing quote..."
                val quote = SmsApi.quote(auth, body)
                // Storing the pair switches the button label and makes the estimate line appear
                // below the notice.
                estimate.value = quote.recipients to quote.estimatedCostMaloti
                campaignRequestId.value = java.util.UUID.randomUUID().toString()
                notice.value = false to
                    "Quote ready. Review with HQ before sending. No SMS is queued until you confirm."
            } else {
                notice.value = false to "Sending to HQ for approval..."
                SmsApi.request(auth, body)
                // Cleared after a successful request so that the next press starts a fresh quote.
                estimate.value = null
                notice.value = false to "Request submitted."
                // Refreshes the request list through the caller's loading, error and list holders.
                loadRequests(
                    auth,
                    requestsLoading,
                    requestsError,
                    requests,
                )
            }
        }
        // On failure from either call, estimate is left as it was. A failed quote stays in quote
        // mode, and a failed request keeps the quote, so the next press retries the request. An
        // error notice is shown: a fixed fallback text if the exception message is blank,
        // otherwise a cleaned version of that message.
        result.onFailure { error ->
            val message = error.message?.trim().orEmpty()
            notice.value = true to if (message.isBlank()) {
                "Branch SMS request could not be submitted. Check your connection and try again."
            } else {
                // Replaces every angle-bracket tag with a space, collapses whitespace runs, trims,
                // and keeps at most 180 characters. For example, "<p>Bad   request</p>" becomes
                // "Bad request".
                message.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(180)
            }
        }
        // Runs after both outcomes because runCatching keeps the exception from escaping the
        // block.
        loading.value = false
    }
}

/**
 * Lays out its own padded Column inside the caller's column. datesComplete only controls the date
 * warning, and canContinue only controls whether the button is enabled; both are computed by the
 * caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.SmsRequestScreenColumnContent(
    datesComplete: Boolean,
    canContinue: Boolean,
    templates: MutableState<List<SmsTemplateItem>>,
    message: MutableState<String>,
    estimate: MutableState<Pair<Int, Double>?>,
    notice: MutableState<Pair<Boolean, String>?>,
    audienceExpanded: MutableState<Boolean>,
    labels: LinkedHashMap<String, String>,
    audience: MutableState<String>,
    recipientMobile: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    scheduledFor: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    auth: String,
    loading: MutableState<Boolean>,
    campaignRequestId: MutableState<String>,
    requestsLoading: MutableState<Boolean>,
    requestsError: MutableState<String>,
    requests: MutableState<List<SmsRequestItem>>,
) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Request branch SMS",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = "Headquarters reviews the audience, message, and cost before anything is sent.",
                color = TextSecondary,
            )
            // The template heading and chip row are shown only when templates exist. The row
            // scrolls sideways, so any number of chips fits.
            if (templates.value.isNotEmpty()) {
                Text(text = "Start from a template", fontWeight = FontWeight.SemiBold)
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (item in templates.value) {
                        // Tapping a chip replaces the whole message with the template body and
                        // drops any quote.
                        AssistChip(
                            onClick = {
                                message.value = item.body
                                estimate.value = null
                                notice.value = null
                            },
                            label = { templateLabel(item) },
                        )
                    }
                }
            }
            ExposedDropdownMenuBox(
                expanded = audienceExpanded.value,
                onExpandedChange = audienceExpanded.audienceExpandedChange()
            ) {
                audienceMenu(labels, audience, audienceExpanded, estimate, notice)
            }
            // Only the input for the chosen audience is shown. The hidden field's value stays in
            // state, but submitRequest reads only the one that matches the audience.
            if (audience.value == "individual") {
                OutlinedTextField(
                    value = recipientMobile.value,
                    onValueChange = recipientMobile.recipientMobileChange(estimate, notice),
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        phoneLabel()
                    },
                    supportingText = {
                        phoneSupport()
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
            } else {
                Text(
                    text = "Registration date range (optional)",
                    fontWeight = FontWeight.SemiBold,
                )
                DatePickerField(
                    "From date",
                    dateFrom.value,
                    dateFrom.dateFromChange(estimate, notice),
                )
                DatePickerField(
                    "To date",
                    dateTo.value,
                    dateTo.dateToChange(estimate, notice),
                )
                // Shown whenever the caller reports datesComplete as false.
                if (!datesComplete) {
                    Text(
                        text = "Choose both dates or clear both dates.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // The field grows from 5 to 8 visible lines; longer messages scroll inside it.
            OutlinedTextField(
                value = message.value,
                onValueChange = message.messageChange(estimate, notice),
                modifier = Modifier.fillMaxWidth(),
                label = { messageLabel() },
                placeholder = {
                    messagePlaceholder()
                },
                supportingText = {
                    messageSupportingText(message)
                },
                minLines = 5,
                maxLines = 8,
            )
            // An empty schedule is left out of the request body entirely.
            DateTimePickerField(
                "Schedule later (optional)",
                scheduledFor.value,
                scheduledFor.scheduledForChange(estimate, notice),
            )
            // The pair is (isError, text), and its flag picks the error or primary container
            // color.
            notice.value?.let { (isError, noticeText) ->
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = if (isError) {
                        MaterialTheme.colorScheme.errorContainer
                    } else {
                        MaterialTheme.colorScheme.primaryContainer
                    },
                ) {
                    noticeContent(noticeText, isError)
                }
            }
            // Formats the cost with two decimals in the default locale. For example, 12 recipients
            // at 3.5 shows as "12 recipients · Estimated total M3.50".
            estimate.value?.let { (recipients, cost) ->
                Text(
                    text = "$recipients recipients · Estimated total M${"%.2f".format(cost)}",
                    color = FacebookBlue,
                    fontWeight = FontWeight.Bold,
                )
            }
            // submitRequest builds a new click lambda on every recomposition; the coroutine is
            // launched only when the button is pressed.
            Button(
                onClick = submitRequest(
                    scope,
                    context,
                    notice,
                    auth,
                    loading,
                    audience,
                    message,
                    campaignRequestId,
                    scheduledFor,
                    recipientMobile,
                    dateFrom,
                    dateTo,
                    estimate,
                    requestsLoading,
                    requestsError,
                    requests
                ),
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                enabled = canContinue,
            ) {
                submitLabel(loading, estimate)
            }
        }
}
