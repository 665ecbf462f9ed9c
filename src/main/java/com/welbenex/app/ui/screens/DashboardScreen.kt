/*
 * Shows the member dashboard as a scrolling list and keeps its loading state in Compose state.
 * DashboardContent loads through MemberRepository in a coroutine on the caller's scope, then sets
 * the data, offline-banner, error and pending-count state that drives recomposition. The list
 * always starts with the sync banner. Dashboard sections follow only once data exists, and a
 * retryable error item appears when loading ends with no data. EmptyRecentState fills the
 * recent-members slot when that list is empty.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbenex.app.api.DashboardResponse
import com.welbenex.app.data.repository.LoadResult
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.ui.components.SyncStatusBanner
import com.welbenex.app.ui.theme.BgTertiary
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DashboardContent(
    scope: CoroutineScope,
    refreshToken: Int,
    onMemberClick: (Int) -> Unit
) {
    // Null means nothing has loaded yet or the last load failed; it gates both the dashboard items
    // and the error item.
    var data by remember { mutableStateOf<DashboardResponse?>(null) }
    var isRefreshing by remember { mutableStateOf(false) }
    // Mirrors result.fromCache, so the banner marks data served from the cache.
    var showOfflineBanner by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var pendingActionCount by remember { mutableStateOf(0) }
    val context = LocalContext.current
    // remember keeps one repository reference across recompositions of this composable.
    val repository = remember { MemberRepository.getInstance(context) }

    // Loads the dashboard, then refreshes the pending action count; the spinner shows meanwhile.
    fun loadData() {
        isRefreshing = true
        scope.launch {
            // Each branch sets all three fields, so no value from an earlier load survives a new
            // result.
            when (val result = repository.loadDashboard()) {
                is LoadResult.Success -> {
                    data = result.data
                    showOfflineBanner = result.fromCache
                    loadError = null
                }

                is LoadResult.Failed -> {
                    // A failed refresh drops any dashboard already on screen and shows the error
                    // item in its place.
                    data = null
                    showOfflineBanner = false
                    loadError = result.message
                }
            }
            // The pending count is read after either branch, so the banner's count updates even
            // when the load fails.
            pendingActionCount = repository.pendingActionCount()
            isRefreshing = false
        }
    }

    // Keyed on refreshToken: the first composition loads, and each new token value from the caller
    // restarts the effect and reloads.
    LaunchedEffect(refreshToken) {
        loadData()
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.fillMaxWidth().height(200.dp).background(Brush.verticalGradient(listOf(FacebookBlue.copy(alpha = 0.1f), Color.Transparent))))

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp)
        ) {
            item { SyncStatusBanner(showOfflineBanner, pendingActionCount) }
            data?.let { dashboard ->
                item { DashboardSummary(dashboard) }
                item { DashboardHeader() }
                item { DashboardStats(dashboard) }
                item { DashboardActivity(dashboard) }
                item { DashboardDivider() }
                // With an empty recent_members list, one placeholder item replaces all member
                // rows.
                if (dashboard.recent_members.isEmpty()) {
                    item { EmptyRecentState() }
                } else {
                    items(dashboard.recent_members.size) { idx ->
                        DashboardMemberItem(dashboard.recent_members, onMemberClick)(this, idx)
                    }
                }
                item { DashboardFooter() }
            }
            // Example: while the first load runs, data is null but isRefreshing is true, so no
            // error item shows. After a failure both conditions hold and the error item shows
            // loadError. Retry calls loadData again.
            if (data == null && !isRefreshing) {
                item { LoadErrorItem(loadError, onRetry = { loadData() }) }
            }
        }
        // The Box stacks its children, so the spinner is drawn centred over the list rather than
        // inside it.
        if (isRefreshing) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = FacebookBlue)
        }
    }
}

/**
 * Placeholder for an empty recent-members list. The icon has a null contentDescription, so
 * accessibility services treat it as decorative.
 */
@Composable
fun EmptyRecentState() {
    Column(Modifier.fillMaxWidth().padding(40.dp), Arrangement.Top, Alignment.CenterHorizontally) {
        Icon(imageVector = Icons.Default.Inbox, contentDescription = null, modifier = Modifier.size(48.dp), tint = BgTertiary)
        Spacer(modifier = Modifier.height(12.dp))
        Text("No recent activity", color = TextSecondary, fontWeight = FontWeight.Medium)
    }
}
