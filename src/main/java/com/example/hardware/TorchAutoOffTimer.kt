/*
 * Torch auto-off choices, each with a display label and a duration in minutes; zero means
 * continuous.
 */
package com.example.hardware

enum class TorchAutoOffTimer(val label: String, val durationMinutes: Int) {
    OFF("Continuous", 0),
    FIVE_MIN("5 Minutes", 5),
    FIFTEEN_MIN("15 Minutes", 15),
    THIRTY_MIN("30 Minutes", 30),
    ONE_HOUR("1 Hour", 60)
}
