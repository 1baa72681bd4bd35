/*
 * Room row for one recorded position; an id of 0 lets SQLite assign the next key on insert, and
 * the time defaults to creation.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "breadcrumb_points")
data class BreadcrumbPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double = 0.0,
    val timestamp: Long = System.currentTimeMillis()
)
