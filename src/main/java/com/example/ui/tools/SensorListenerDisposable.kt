/*
 * Unregisters the bubble level listener when its Compose effect is disposed, which stops later
 * angle updates; a null manager skips this step.
 */
package com.example.ui.tools

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class SensorListenerDisposable(
    private val sensorManager: SensorManager?,
    private val listener: BubbleLevelListener
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager?.unregisterListener(listener)
    }
}
