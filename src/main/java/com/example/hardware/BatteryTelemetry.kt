/*
 * Immutable snapshot of battery readings and derived runtime estimates; its defaults fill
 * BatteryOptimizer's telemetry flow until the first battery broadcast arrives.
 */
package com.example.hardware

data class BatteryTelemetry(
    val percentage: Int = 85,
    val isCharging: Boolean = false,
    val temperatureCelsius: Float = 26.5f,
    val temperatureFahrenheit: Float = 79.7f,
    val voltageMv: Int = 4150,
    val health: String = "Good",
    // Dynamic estimates in Hours
    val estimatedHoursRemainingCurrentLoad: Float = 8.5f,
    val estimatedHoursRemainingEcoMode: Float = 24.0f,
    val estimatedHoursRemainingExtremeMode: Float = 48.0f,
    val currentPowerDrawWattsEstimate: Float = 0.8f
)
