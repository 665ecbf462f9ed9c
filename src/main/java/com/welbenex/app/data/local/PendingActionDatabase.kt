/*
 * Gives one process-wide Room database for pending actions. It is built on the first getInstance
 * call using the application context. MIGRATION_1_2 brings version 1 files up to version 2.
 */
package com.welbenex.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [PendingAction::class], version = 2, exportSchema = false)
abstract class PendingActionDatabase : RoomDatabase() {
    abstract fun pendingActionDao(): PendingActionDao

    companion object {
        @Volatile
        private var INSTANCE: PendingActionDatabase? = null

        fun getInstance(context: Context): PendingActionDatabase {
            // The volatile read skips the lock once the database exists. The second check inside
            // the lock stops two threads from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        PendingActionDatabase::class.java,
                        "pending_actions.db"
                    )
                        .addMigrations(MIGRATION_1_2)
                        .build()
                    INSTANCE = instance
                    instance
                }
            }
        }

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Both columns are added as nullable TEXT, so existing rows read as null and
                // getAllPending still treats them as pending.
                database.execSQL("ALTER TABLE pending_actions ADD COLUMN baseUpdatedAt TEXT")
                database.execSQL("ALTER TABLE pending_actions ADD COLUMN conflictServerJson TEXT")
            }
        }
    }
}
