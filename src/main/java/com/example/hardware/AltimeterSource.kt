/*
 * Possible origins of an altitude reading, each with a display label.
 */
package com.example.hardware

enum class AltimeterSource(val label: String) {
    HARDWARE_BAROMETER("Hardware Barometer"),
    GPS_SATELLITE("GPS Satellite 3D"),
    MANUAL_CALIBRATED("Calibrated Barometer")
}
