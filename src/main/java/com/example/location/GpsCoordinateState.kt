package com.example.location

/**
 * Last known position; hasFix stays false until the first location arrives.
 */
data class GpsCoordinateState(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitudeMeters: Double = 0.0,
    val accuracyMeters: Float = 0f,
    val hasFix: Boolean = false,
    val isGpsEnabled: Boolean = false
)
