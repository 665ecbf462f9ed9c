/*
 * Renders the dashboard's error card as a lazy list item, with a retry button that hands the
 * caller's shared state holders to loadData. The class keeps those holders so that the composable
 * invoke can read loadError for its message and forward all of them when the button is clicked.
 */
package com.welbenex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welbenex.app.api.DashboardResponse
import com.welbenex.app.data.repository.MemberRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor argument is a state holder or collaborator supplied by the caller. The card
 * reads only loadError and passes the rest unchanged to loadData.
 */
internal class DashboardCardItem(
    private val loadError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val repository: MemberRepository,
    private val data: MutableState<DashboardResponse?>,
    private val showOfflineBanner: MutableState<Boolean>,
    private val pendingActionCount: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The error container colour marks the whole card as a failure state. Both texts use the
        // matching onErrorContainer colour so they stay readable against it.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
            ),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Dashboard unavailable",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(6.dp))
                // Reading loadError.value here ties this text to that state, so a new message
                // recomposes it. When the value is null, the generic connection hint is shown
                // instead.
                Text(
                    text = loadError.value ?: "Check your connection and try again.",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                Spacer(modifier = Modifier.height(14.dp))
                // The click lambda calls loadData with the same holders the card was built with.
                // Any updates it makes therefore land in the state that the surrounding screen
                // reads.
                Button(
                    onClick = {
                        loadData(
                            scope = scope,
                            isRefreshing = isRefreshing,
                            repository = repository,
                            data = data,
                            showOfflineBanner = showOfflineBanner,
                            loadError = loadError,
                            pendingActionCount = pendingActionCount,
                        )
                    },
                    modifier = Modifier,
                    shape = ButtonDefaults.shape,
                    colors = ButtonDefaults.buttonColors(),
                    elevation = ButtonDefaults.buttonElevation(),
                    border = null,
                    contentPadding = ButtonDefaults.ContentPadding,
                    content = ComposableSingletonsDashboardScreenKt.retryLabel,
                )
            }
        }
    }
}
