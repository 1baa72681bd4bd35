/*
 * Declares the Room database holding the three entity tables and hands out one shared instance per
 * process. getDatabase uses double-checked locking: the volatile read skips the lock once an
 * instance exists, and the lock stops concurrent first callers from building two databases. At
 * version 1 with destructive fallback, a schema change that has no migration wipes all stored
 * rows.
 */
package com.example.data.local

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Waypoint::class, BreadcrumbPoint::class, RescueLog::class],
    version = 1,
    exportSchema = false
)
abstract class SurvivalDatabase : RoomDatabase() {
    abstract fun survivalDao(): SurvivalDao

    companion object {
        @Volatile
        private var INSTANCE: SurvivalDatabase? = null

        fun getDatabase(context: android.content.Context): SurvivalDatabase {
            return INSTANCE ?: synchronized(this) {
                // A caller that waited on the lock takes the instance the first one built.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    SurvivalDatabase::class.java,
                    "survival_flash.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
