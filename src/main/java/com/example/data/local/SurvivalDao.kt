/*
 * Room data-access contract for waypoints, breadcrumbs and rescue logs: reads return Flows that
 * emit again whenever their table changes, and writes are suspend calls. Breadcrumbs come back
 * oldest first, while waypoints and logs come back newest first.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SurvivalDao {
    @Query("SELECT * FROM waypoints ORDER BY timestamp DESC")
    fun getAllWaypoints(): Flow<List<Waypoint>>

    @Query("SELECT * FROM breadcrumb_points ORDER BY timestamp ASC")
    fun getAllBreadcrumbs(): Flow<List<BreadcrumbPoint>>

    @Query("SELECT * FROM rescue_logs ORDER BY timestamp DESC")
    fun getAllRescueLogs(): Flow<List<RescueLog>>

    /**
     * REPLACE means inserting a row whose id already exists overwrites that row; the returned Long
     * is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWaypoint(waypoint: Waypoint): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBreadcrumb(point: BreadcrumbPoint): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRescueLog(log: RescueLog): Long

    @Query("DELETE FROM waypoints WHERE id = :id")
    suspend fun deleteWaypoint(id: Long)

    /**
     * Empties the whole breadcrumb table in one statement, unlike waypoints, which are deleted one
     * id at a time.
     */
    @Query("DELETE FROM breadcrumb_points")
    suspend fun clearBreadcrumbs()
}
