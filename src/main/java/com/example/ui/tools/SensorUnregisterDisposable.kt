/*
 * Compose effect cleanup that unregisters the vibrometer listener when disposed, doing nothing if
 * the sensor manager is null.
 */
package com.example.ui.tools

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class SensorUnregisterDisposable(
    private val sensorManager: SensorManager?,
    private val listener: VibrometerSensorListener
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager?.unregisterListener(listener)
    }
}
