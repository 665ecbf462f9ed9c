/*
 * Loads the recent SMS requests into three Compose state holders that the screen reads: a loading
 * flag, an error text and the list. The suspend version does the work; the scope version launches
 * it for callers outside a coroutine.
 */
package com.welbenex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.SmsRequestItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads the recent requests. An empty requestsError means the last load had no error; a failed
 * load keeps the requests already shown.
 */
suspend fun loadRequests(
    auth: String,
    requestsLoading: MutableState<Boolean>,
    requestsError: MutableState<String>,
    requests: MutableState<List<SmsRequestItem>>,
) {
    requestsLoading.value = true
    requestsError.value = ""
    try {
        val response = ApiClient.instance.getSmsRequests(auth)
        if (response.isSuccessful) {
            // A successful reply with no body empties the list.
            requests.value = response.body()?.data ?: emptyList()
        } else {
            requestsError.value = "Recent requests could not be loaded."
        }
    } catch (_: Exception) {
        requestsError.value = "Recent requests are unavailable while offline."
    } finally {
        // finally clears the flag on every path, so the loading state ends even after an
        // exception.
        requestsLoading.value = false
    }
}

/**
 * Starts the same reload in scope without waiting for it.
 */
fun loadRequests(
    scope: CoroutineScope,
    auth: String,
    requestsLoading: MutableState<Boolean>,
    requestsError: MutableState<String>,
    requests: MutableState<List<SmsRequestItem>>,
) {
    scope.launch {
        loadRequests(auth, requestsLoading, requestsError, requests)
    }
}
