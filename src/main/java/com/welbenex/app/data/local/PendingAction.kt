/*
 * One queued offline change stored as a Room row. A non-null conflictServerJson moves it from the
 * pending list to the conflict list.
 */
package com.welbenex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_actions")
data class PendingAction(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val type: String,
    val action: String,
    val endpoint: String,
    val targetId: Int? = null,
    val payloadJson: String,
    val baseUpdatedAt: String? = null,
    val conflictServerJson: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
