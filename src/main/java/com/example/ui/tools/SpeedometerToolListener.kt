package com.example.ui.tools

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * GPS location listener tracking current speed, max speed and total distance
 */
class SpeedometerToolListener(
    private val currentSpeedMps: MutableFloatState,
    private val maxSpeedMps: MutableFloatState,
    private val lastLocation: MutableState<Location?>,
    private val totalDistanceMeters: MutableDoubleState
) : LocationListener {
    /**
     * The first fix only seeds lastLocation, so distance counts from the second fix.
     */
    override fun onLocationChanged(location: Location) {
        // 1. Speed reading in m/s, 0 when the fix has no speed
        val speed = if (location.hasSpeed()) location.speed else 0f
        currentSpeedMps.floatValue = speed
        if (speed > maxSpeedMps.floatValue) {
            maxSpeedMps.floatValue = speed
        }

        // 2. Accumulate distance from the previous fix, ignoring steps of 1 m or less
        val prevLoc = lastLocation.value
        if (prevLoc != null) {
            val deltaMeters = prevLoc.distanceTo(location).toDouble()
            // lastLocation still advances on skipped steps, so drift of 1 m or less per fix never
            // adds up.
            if (deltaMeters > 1.0) {
                totalDistanceMeters.doubleValue = totalDistanceMeters.doubleValue + deltaMeters
            }
        }
        lastLocation.value = location
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
