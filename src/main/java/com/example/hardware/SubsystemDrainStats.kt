/*
 * Percentage shares of battery drain across four subsystems; the defaults total 100.
 */
package com.example.hardware

data class SubsystemDrainStats(
    val flashlightPercent: Int = 45,
    val displayPercent: Int = 30,
    val sensorsGpsPercent: Int = 15,
    val backgroundCpuPercent: Int = 10
)
