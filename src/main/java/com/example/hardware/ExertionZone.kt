package com.example.hardware

/**
 * Heart-rate bands: RESTING below 70 BPM, LIGHT below 100, AEROBIC below 135, HEAVY below 165,
 * MAXIMUM above; CALIBRATING while no rate is known yet.
 */
enum class ExertionZone {
    CALIBRATING,
    RESTING,
    LIGHT,
    AEROBIC,
    HEAVY,
    MAXIMUM
}
