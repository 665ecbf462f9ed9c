/*
 * Outcome of a member write: done, queued for later, or failed, each carrying a message.
 */
package com.welbenex.app.data.repository

sealed class MemberWriteResult {
    data class Success(val message: String) : MemberWriteResult()
    data class Queued(val message: String) : MemberWriteResult()
    data class Failed(val message: String) : MemberWriteResult()
}
