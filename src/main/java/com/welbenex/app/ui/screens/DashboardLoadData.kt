/*
 * Runs one dashboard refresh in the given scope and writes the outcome into the caller's states,
 * and the screen redraws from them.
 */
package com.welbenex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welbenex.app.api.DashboardResponse
import com.welbenex.app.data.repository.LoadResult
import com.welbenex.app.data.repository.MemberRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * DashboardContent's loadData over the screen's state holders: loads the dashboard, then refreshes
 * the pending action count; isRefreshing stays true until both return.
 */
fun loadData(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    repository: MemberRepository,
    data: MutableState<DashboardResponse?>,
    showOfflineBanner: MutableState<Boolean>,
    loadError: MutableState<String?>,
    pendingActionCount: MutableState<Int>,
) {
    // This is set before the launch, so the refresh indicator shows at once, even before the
    // coroutine starts.
    isRefreshing.value = true
    scope.launch {
        when (val result = repository.loadDashboard()) {
            is LoadResult.Success -> {
                data.value = result.data
                // fromCache drives the offline banner, so a success served from cache shows the
                // data and the banner together.
                showOfflineBanner.value = result.fromCache
                loadError.value = null
            }

            is LoadResult.Failed -> {
                // A failure clears any earlier data and the banner, so the screen shows only the
                // error message.
                data.value = null
                showOfflineBanner.value = false
                loadError.value = result.message
            }
        }
        pendingActionCount.value = repository.pendingActionCount()
        isRefreshing.value = false
    }
}
