/*
 * Room row pairing a rescue message's text with a position and time; channel falls back to a fixed
 * label when the caller passes none.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rescue_logs")
data class RescueLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val messageText: String,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double,
    val timestamp: Long = System.currentTimeMillis(),
    val channel: String = "SMS/SATELLITE"
)
