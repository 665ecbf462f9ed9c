/*
 * Reads and writes the pending_actions table. getAllPending returns rows without conflict data and
 * getConflicts returns rows with it, both oldest first by createdAt.
 */
package com.welbenex.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface PendingActionDao {
    @Insert
    suspend fun insert(action: PendingAction)

    @Update
    suspend fun update(action: PendingAction)

    @Query("SELECT * FROM pending_actions WHERE conflictServerJson IS NULL ORDER BY createdAt ASC")
    suspend fun getAllPending(): List<PendingAction>

    @Query("SELECT * FROM pending_actions WHERE conflictServerJson IS NOT NULL ORDER BY createdAt ASC")
    suspend fun getConflicts(): List<PendingAction>

    /**
     * Counts conflicted rows too, unlike getAllPending.
     */
    @Query("SELECT COUNT(*) FROM pending_actions")
    suspend fun getCount(): Int

    @Delete
    suspend fun delete(action: PendingAction)
}
