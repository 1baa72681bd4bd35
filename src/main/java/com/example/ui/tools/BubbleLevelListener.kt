/*
 * Turns each three-axis sensor reading into roll and pitch angles in degrees, then smooths them
 * into two Compose float states that the caller owns and reads.
 */
package com.example.ui.tools

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableFloatState

class BubbleLevelListener(
    private val rawRoll: MutableFloatState,
    private val rawPitch: MutableFloatState
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        event?.let { e ->
            val ax = e.values[0]
            val ay = e.values[1]
            val az = e.values[2].toDouble()
            
            // atan2 keeps the sign and never divides by zero, so az of 0 gives ±90 degrees.
            val roll = Math.atan2(ax.toDouble(), az) * 180.0 / Math.PI
            val pitch = Math.atan2(ay.toDouble(), az) * 180.0 / Math.PI
            
            // Low-pass filter for smooth level values (0.85 factor)
            rawRoll.floatValue = 0.85f * rawRoll.floatValue + 0.15f * roll.toFloat()
            // Starting from 0, a steady 10 degree reading moves the value to 1.5 after one event.
            rawPitch.floatValue = 0.85f * rawPitch.floatValue + 0.15f * pitch.toFloat()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
