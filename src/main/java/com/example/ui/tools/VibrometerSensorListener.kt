/*
 * Turns each acceleration sample into a vibration magnitude and drives the optional alerts. For
 * each event it finds gravity-free acceleration and writes the axes and magnitude into Compose
 * state. It also updates the running peak, sum and sample count and appends to an 80-entry rolling
 * graph buffer. When alerts are on and the magnitude is inside the configured band, it sets the
 * alert flag and, at most once per 350 ms, plays a tone and/or vibrates. The caller owns the
 * gravity array, which holds the filter's memory between events, and alert settings are read fresh
 * from State on every event.
 */
package com.example.ui.tools

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Every holder comes from the caller, so values written here reach the caller's UI. Alert settings
 * changed elsewhere apply from the next event without re-registering.
 */
internal class VibrometerSensorListener(
    private val gravity: FloatArray,
    private val seismographData: SnapshotStateList<Float>,
    private val alertEnabledState: State<Boolean>,
    private val alertMinState: State<Float>,
    private val alertMaxState: State<Float>,
    private val alertToneState: State<Boolean>,
    private val toneGenerator: ToneGenerator?,
    private val alertVibeState: State<Boolean>,
    private val vibrator: Vibrator?,
    private val accXState: MutableFloatState,
    private val accYState: MutableFloatState,
    private val accZState: MutableFloatState,
    private val currentAccState: MutableFloatState,
    private val peakAccState: MutableFloatState,
    private val accSumState: MutableDoubleState,
    private val sampleCountState: MutableLongState,
    private val isAlertTriggeredState: MutableState<Boolean>,
    private val lastAlertTimeState: MutableLongState
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return

        val linearAccX: Float
        val linearAccY: Float
        val linearAccZ: Float
        
        // A linear-acceleration sensor already excludes gravity, so its values are used as they
        // are; any other sensor type is treated as a raw accelerometer.
        if (event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) {
            linearAccX = event.values[0]
            linearAccY = event.values[1]
            linearAccZ = event.values[2]
        } else {
            // low-pass gravity estimate, subtracted from the raw accelerometer readings
            gravity[0] = 0.8f * gravity[0] + (1 - 0.8f) * event.values[0]
            gravity[1] = 0.8f * gravity[1] + (1 - 0.8f) * event.values[1]
            gravity[2] = 0.8f * gravity[2] + (1 - 0.8f) * event.values[2]
            linearAccX = event.values[0] - gravity[0]
            linearAccY = event.values[1] - gravity[1]
            linearAccZ = event.values[2] - gravity[2]
        }

        accXState.floatValue = linearAccX
        accYState.floatValue = linearAccY
        accZState.floatValue = linearAccZ

        // The magnitude is the vector's length, so direction is ignored; for example, (3, 0, 4)
        // gives 5.
        val magnitude = sqrt(linearAccX * linearAccX + linearAccY * linearAccY + linearAccZ * linearAccZ)
        currentAccState.floatValue = magnitude
        
        // The peak only ever rises here. Sum divided by count gives the mean magnitude, and the
        // sum is kept as a double to limit rounding drift over long runs.
        peakAccState.floatValue = max(peakAccState.floatValue, magnitude)
        accSumState.doubleValue += magnitude
        sampleCountState.longValue += 1

        // Update seismographic graph live buffer
        seismographData.add(magnitude)
        // Removing the oldest entry after each add keeps at most 80 samples, so the graph shows a
        // sliding window of the latest readings.
        if (seismographData.size > 80) {
            seismographData.removeAt(0)
        }

        // Evaluate event alerts based on configured bounds
        val alertOn = alertEnabledState.value
        val minBound = alertMinState.value
        val maxBound = alertMaxState.value
        // The band includes both bounds. If min is greater than max, nothing can match, and with
        // alerts off the flag is cleared on every event.
        val isTriggeredNow = alertOn && magnitude >= minBound && magnitude <= maxBound
        isAlertTriggeredState.value = isTriggeredNow

        if (isTriggeredNow) {
            val nowTime = System.currentTimeMillis()
            // Notification throttle to prevent spamming alarms (350 ms cooldown)
            if (nowTime - lastAlertTimeState.longValue > 350) {
                // The timestamp is stored before the tone or vibration, so a failure in either
                // still starts the cooldown.
                lastAlertTimeState.longValue = nowTime
                // Play audible siren alert
                if (alertToneState.value) {
                    try {
                        // The 180 ms tone is shorter than the 350 ms cooldown. Generator
                        // exceptions are swallowed so an audio failure does not abort the sensor
                        // callback.
                        toneGenerator?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 180)
                    } catch (e: Exception) {}
                }
                // Buzz tactile haptic
                if (alertVibeState.value) {
                    try {
                        // API 26 and later take a VibrationEffect; older releases use the
                        // deprecated millisecond overload. Both vibrate for 180 ms.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator?.vibrate(VibrationEffect.createOneShot(180, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator?.vibrate(180)
                        }
                    } catch (e: Exception) {}
                }
            }
        }
    }

    /**
     * Accuracy changes are ignored, so readings are used whatever accuracy the sensor reports.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
