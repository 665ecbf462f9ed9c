package com.welbenex.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.welbenex.app.api.ChurchServiceInfo
import com.welbenex.app.api.Member
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the attendance screen's list items. Link mode shows member search and results. Otherwise
 * the list shows the service count and recent scans.
 */
internal class NfcAttendanceListContent(
    private val activity: NfcAttendanceActivity,
    private val prefs: SharedPreferences,
    private val isNfcEnabled: State<Boolean>,
    private val linkMode: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val selectedMember: MutableState<Member?>,
    private val confirmation: MutableState<NfcAttendanceActivity.ScanConfirmation?>,
    private val status: MutableState<String>,
    private val services: MutableState<List<ChurchServiceInfo>>,
    private val selectedServiceId: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val bearer: String,
    private val count: MutableState<Int>,
    private val serviceDate: MutableState<String>,
    private val recent: MutableState<List<Member>>,
    private val success: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val searchResults: MutableState<List<Member>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item {
            NfcPrefsItem(prefs)
        }

        // A null adapter gets only the unavailable notice. The disabled notice appears only when
        // an adapter exists but is switched off, so the two never show together.
        val adapter = activity.nfcAdapter
        if (adapter == null) {
            lazyListScope.item {
                NfcUnavailableItem(activity)
            }
        } else if (!isNfcEnabled.value) {
            lazyListScope.item {
                NfcDisabledItem(activity)
            }
        }

        lazyListScope.item {
            ScanPanelItem(linkMode, busy, selectedMember, confirmation, status)
        }

        // The selector is hidden in link mode and when there are zero or one services, since there
        // is nothing to choose.
        if (!linkMode.value && services.value.size > 1) {
            lazyListScope.item {
                ServiceSelectorItem(
                    services = services,
                    selectedServiceId = selectedServiceId,
                    busy = busy,
                    status = status,
                    scope = scope,
                    bearer = bearer,
                    count = count,
                    serviceDate = serviceDate,
                    recent = recent,
                    success = success,
                )
            }
        }

        lazyListScope.item {
            ScanResultItem(success, busy, linkMode, status)
        }

        if (linkMode.value) {
            lazyListScope.item {
                SearchFieldItem(search)
            }

            lazyListScope.item {
                SearchResultsItem(
                    scope = scope,
                    bearer = bearer,
                    busy = busy,
                    search = search,
                    searchResults = searchResults,
                    status = status,
                )
            }

            // Read once so the count, the key lambda and every row index the same list, even if
            // the state is replaced meanwhile.
            val searchResultList = searchResults.value
            // Rows are keyed by member so selection survives list updates.
            lazyListScope.items(
                count = searchResultList.size,
                key = { index -> searchResultList[index].id },
            ) { index ->
                SearchResultRow(
                    searchResults = searchResultList,
                    selectedMember = selectedMember,
                    status = status,
                    index = index,
                )
            }
        } else {
            lazyListScope.item {
                CountItem(count, serviceDate)
            }

            // With no recent scans the header is left out rather than shown above an empty list.
            if (recent.value.isNotEmpty()) {
                lazyListScope.item {
                    RecentHeaderItem()
                }
            }

            // Snapshot taken for the same reason as the search list. Member ids are the keys, so
            // each id must appear only once, because Compose rejects duplicate keys.
            val recentList = recent.value
            lazyListScope.items(
                count = recentList.size,
                key = { index -> recentList[index].id },
            ) { index ->
                val member = recentList[index]
                ListItem(
                    leadingContent = {
                        Icon(Icons.Default.Check, null, tint = Color(0xFF4CAF50))
                    },
                    headlineContent = {
                        RecentHeadlineItem(member)
                    },
                    supportingContent = {
                        RecentSupportingItem(member)
                    },
                )
                // Every row gets a divider beneath it, including the last.
                Divider()
            }
        }
    }
}
