/*
 * Holds one metal-detector reading: axis values and magnitude, baseline, delta, peak, anomaly
 * ratio, detection flag and sensitivity threshold.
 */
package com.example.hardware

data class MetalDetectorData(
    val magnitudeUt: Float = 45f,
    val xUt: Float = 0f,
    val yUt: Float = 0f,
    val zUt: Float = 0f,
    val baselineUt: Float = 45f,
    val deltaUt: Float = 0f,
    val peakUt: Float = 45f,
    val anomalyRatio: Float = 0f,
    val isMetalDetected: Boolean = false,
    val sensitivityThresholdUt: Float = 20f
)
