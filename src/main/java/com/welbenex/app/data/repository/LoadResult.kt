/*
 * Outcome of a load: data flagged as cached or not, or a failure message.
 */
package com.welbenex.app.data.repository

sealed class LoadResult<out T> {
    data class Success<T>(val data: T, val fromCache: Boolean) : LoadResult<T>()
    /**
     * Typed as Nothing so that, through out T, one Failed fits any LoadResult.
     */
    data class Failed(val message: String) : LoadResult<Nothing>()
}
