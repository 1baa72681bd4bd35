/*
 * Unregisters the given listener when the Compose effect is disposed; a null sensor manager makes
 * this a no-op.
 */
package com.example.ui.tools

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class LightMeterSensorDisposable(private val sensorManager: SensorManager?, private val listener: SensorEventListener) : DisposableEffectResult {
    override fun dispose() {
        sensorManager?.unregisterListener(listener)
    }
}
