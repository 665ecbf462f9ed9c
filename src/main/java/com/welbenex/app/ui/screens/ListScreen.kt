/*
 * Shows a searchable list of one kind of person, loaded through MemberRepository, along with an
 * offline banner, a count line, an empty-state message and a loading spinner. The LaunchedEffect
 * reloads whenever type or refreshToken changes. It writes the list, banner flag, error message
 * and pending-action count into remembered state. Typing in the search field filters that list in
 * memory without reloading. The count, the empty message and the LazyColumn all read the filtered
 * result, and tapping a row passes the member's id to onPersonClick.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welbenex.app.api.Member
import com.welbenex.app.data.repository.LoadResult
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.ui.components.DetailedMemberItem
import com.welbenex.app.ui.components.SyncStatusBanner
import com.welbenex.app.ui.theme.BgTertiary
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextSecondary

/**
 * Changing refreshToken to any new value forces a reload even when type stays the same, and its
 * value is never read otherwise.
 */
@Composable
fun ListContent(type: String, refreshToken: Int, onPersonClick: (Int) -> Unit) {
    var list by remember { mutableStateOf<List<Member>>(emptyList()) }
    var showOfflineBanner by remember { mutableStateOf(false) }
    var pendingActionCount by remember { mutableStateOf(0) }
    // Holds only the last load's failure message. It is cleared on success and selects the offline
    // empty-state text.
    var loadError by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }

    val context = LocalContext.current
    // Keeps one repository reference across recompositions, so getInstance is not called on every
    // redraw.
    val memberRepository = remember { MemberRepository.getInstance(context) }

    // Runs again whenever type or refreshToken changes. isLoading stays true for the whole load,
    // including the pending-count query at the end.
    LaunchedEffect(type, refreshToken) {
        isLoading = true
        when (val result = memberRepository.loadMembers(type)) {
            is LoadResult.Success -> {
                list = result.data
                showOfflineBanner = result.fromCache
                loadError = null
            }
            is LoadResult.Failed -> {
                // On failure the previous rows are dropped and the banner is forced on, so stale
                // data from another type is not shown.
                list = emptyList()
                showOfflineBanner = true
                loadError = result.message
            }
        }
        // Queried after either outcome, so the banner's pending count is refreshed on every
        // reload.
        pendingActionCount = memberRepository.pendingActionCount()
        isLoading = false
    }

    // Recomputed only when the list or the query changes. Name and surname match
    // case-insensitively, while mobile uses a plain substring match, and null fields count as
    // empty strings. For example, "ann" matches the name "Joanne", and "071" matches the mobile
    // "0712345".
    val filteredList = remember(list, searchQuery) {
        if (searchQuery.isEmpty()) list
        else list.filter { member ->
            (member.name ?: "").contains(searchQuery, ignoreCase = true) ||
            (member.surname ?: "").contains(searchQuery, ignoreCase = true) ||
            (member.mobile ?: "").contains(searchQuery)
        }
    }

    // Any type other than "members" or "visitors" falls through to the new converts label.
    val typeLabel = when(type) {
        "members" -> "members"
        "visitors" -> "visitors"
        else -> "new converts"
    }

    // For example, 40 visitors with a query matching 3 of them gives "3 of 40 visitors", and an
    // empty query gives "40 visitors".
    val countText = if (searchQuery.isEmpty()) "${list.size} $typeLabel" else "${filteredList.size} of ${list.size} $typeLabel"

    Column(modifier = Modifier.fillMaxSize()) {
        SyncStatusBanner(
            showOfflineBanner = showOfflineBanner,
            pendingActionCount = pendingActionCount,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
        )

        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            placeholder = { Text("Search name or phone") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            trailingIcon = {
                if (searchQuery.isNotEmpty()) {
                    IconButton(onClick = { searchQuery = "" }) {
                        Icon(Icons.Default.Close, "Clear search")
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = FacebookBlue,
                unfocusedBorderColor = BgTertiary
            )
        )

        Text(
            text = countText,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = TextSecondary,
            style = MaterialTheme.typography.labelLarge
        )

        Box(modifier = Modifier.fillMaxSize()) {
            // Hidden while loading, so an empty list during a fetch shows only the spinner.
            if (filteredList.isEmpty() && !isLoading) {
                // A typed query takes priority, so after a failed load with a query present, the
                // no-match text is shown rather than the offline hint.
                val message = when {
                    searchQuery.isNotEmpty() -> "No records match your search"
                    loadError != null -> "Offline records are not available yet. Connect once to download them."
                    else -> "No $typeLabel found"
                }
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text(
                        message,
                        modifier = Modifier.padding(24.dp),
                        color = TextSecondary
                    )
                }
            }

            // Always composed, even when empty, and drawn over the message inside the same Box.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp)
            ) {
                items(filteredList) { member ->
                    val onItemClick = remember(member, onPersonClick) { { onPersonClick(member.id) } }
                    DetailedMemberItem(member = member, onClick = onItemClick)
                }
                // Adds 100dp of blank space after the last row, so the list can scroll past its
                // final item.
                item {
                    Spacer(modifier = Modifier.height(100.dp))
                }
            }

            // Declared last in the Box, so the spinner is drawn above both the list and the empty
            // message.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = FacebookBlue
                )
            }
        }
    }
}
