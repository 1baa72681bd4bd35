/*
 * Flags which of four sensors exist; each defaults to false.
 */
package com.example.hardware

data class SensorHardwareAvailability(
    val hasCompass: Boolean = false,
    val hasBarometer: Boolean = false,
    val hasProximity: Boolean = false,
    val hasStepCounter: Boolean = false
)
