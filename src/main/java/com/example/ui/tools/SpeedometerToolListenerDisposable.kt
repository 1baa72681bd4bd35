/*
 * When the effect is disposed, removes the speedometer listener's location updates and swallows
 * any exception. With a null manager, dispose does nothing.
 */
package com.example.ui.tools

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

class SpeedometerToolListenerDisposable(
    private val locationManager: LocationManager?,
    private val listener: SpeedometerToolListener
) : DisposableEffectResult {
    override fun dispose() {
        try {
            locationManager?.removeUpdates(listener)
        } catch (e: Exception) {}
    }
}
