package com.welbenex.app

import com.welbenex.app.data.repository.MemberRepository

// Started from MainActivity.onCreate to preload offline member data.
internal class PreloadOfflineDataAction(
    private val repository: MemberRepository,
) {

    /**
     * Suspends until the repository finishes preloading, so callers must invoke it from a
     * coroutine.
     */
    suspend fun run() {
        repository.preloadOfflineData()
    }
}
