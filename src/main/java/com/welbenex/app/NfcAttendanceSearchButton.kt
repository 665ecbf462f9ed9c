/*
 * Runs a member search from a button, sharing busy, query, result and status state with its
 * caller. Each click launches a coroutine that marks the search busy, sends the trimmed query with
 * the bearer value, stores the results and sets status text when nothing matches or the request
 * fails.
 */
package com.welbenex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.Member
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Search button; enabled once the trimmed query has at least two characters and no request is running.
@Composable
private fun LazyItemScope.NfcAttendanceSearchButton(
    scope: CoroutineScope,
    bearer: String,
    busy: MutableState<Boolean>,
    search: MutableState<String>,
    searchResults: MutableState<List<Member>>,
    status: MutableState<String>,
) {
    Button(
        onClick = {
            scope.launch {
                busy.value = true
                try {
                    val response = ApiClient.instance.searchNfcMembers(bearer, search.value.trim())
                    // A missing response body becomes an empty list.
                    searchResults.value = response.body().orEmpty()
                    if (searchResults.value.isEmpty()) status.value = "No matching member was found."
                } catch (_: Exception) {
                    status.value = "Member search failed. Check the connection."
                } finally {
                    // Resetting this in finally re-enables the button after both success and
                    // failure.
                    busy.value = false
                }
            }
        },
        enabled = search.value.trim().length >= 2 && !busy.value,
    ) {
        Text("Search")
    }
}
