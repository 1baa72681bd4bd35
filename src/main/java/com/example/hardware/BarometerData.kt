package com.example.hardware

/**
 * Defaults match the standard atmosphere: 1013.25 hPa at sea level, altitude 0. altitudeFeet must
 * track altitudeMeters, e.g. 100 m is about 328 ft.
 */
data class BarometerData(
    val pressureHpa: Float = 1013.25f, // Current barometric pressure in hPa (millibars)
    val altitudeMeters: Float = 0f,    // Current estimated altitude in meters
    val altitudeFeet: Float = 0f,      // Current estimated altitude in feet
    val baselinePressureHpa: Float = 1013.25f, // Reference/Sea Level pressure
    val isStormWarning: Boolean = false,
    val weatherForecast: String = "Stable Conditions",
    val source: AltimeterSource = AltimeterSource.GPS_SATELLITE,
    val hasHardwareBarometer: Boolean = false,
    val accuracyMeters: Float = 0f,
    val verticalSpeedMps: Float = 0f,
    val minAltitudeMeters: Float = 0f,
    val maxAltitudeMeters: Float = 0f,
    val isGpsFixAvailable: Boolean = false
)
