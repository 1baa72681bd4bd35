/*
 * Builds a sensor listener that writes each light reading into Compose state: the latest value, a
 * running minimum and maximum, and a sum and sample count from which an average can be taken.
 */
package com.example.ui.tools

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import kotlin.math.max
import kotlin.math.min

internal fun LightMeterListener(currentLux: MutableFloatState, minLux: MutableFloatState, maxLux: MutableFloatState, luxSum: MutableDoubleState, sampleCount: MutableLongState): SensorEventListener {
    return object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event != null) {
                // Only the first value of the event is read.
                val lux = event.values[0]

                currentLux.floatValue = lux
                // The bounds start from the caller's initial values, so a minimum seeded at
                // Float.MAX_VALUE takes the first reading.
                minLux.floatValue = min(minLux.floatValue, lux)
                maxLux.floatValue = max(maxLux.floatValue, lux)

                // The sum is kept as a Double while readings are Float.
                luxSum.doubleValue = luxSum.doubleValue + lux
                sampleCount.longValue = sampleCount.longValue + 1
            }
        }

        /**
         * Accuracy changes are ignored.
         */
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }
    }
}
