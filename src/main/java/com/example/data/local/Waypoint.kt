/*
 * Describes one saved map point as a Room row in the "waypoints" table.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign a key on insert; timestamp is set at construction, not insert.
 */
@Entity(tableName = "waypoints")
data class Waypoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val category: WaypointCategory,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double = 0.0,
    val notes: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
