package com.example.ui.tools

/**
 * Supported measure systems and multiplier configurations from a base unit (m/s)
 */
enum class SpeedUnit(
    val label: String,
    val multiplierFromMps: Float,
    val distLabel: String,
    val distMultiplierFromMeters: Float
) {
    /**
     * Multipliers convert from m/s and from metres, e.g. 10 m/s is 36 KM/H.
     */
    KMH("KM/H", 3.6f, "km", 0.001f),
    MPH("MPH", 2.23694f, "mi", 0.000621371f),
    KNOTS("KNOTS", 1.94384f, "nm", 0.000539957f),
    MPS("M/S", 1f, "m", 1f)
}
