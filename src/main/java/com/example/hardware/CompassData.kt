package com.example.hardware

/**
 * Heading in degrees 0..360 (0 = north), pitch and roll in degrees, the 16-point cardinal label
 * and the SensorManager accuracy constant.
 */
data class CompassData(
    val azimuthDegrees: Float = 0f,
    val pitchDegrees: Float = 0f,
    val rollDegrees: Float = 0f,
    val cardinalDirection: String = "N",
    val accuracy: Int = 0
)
