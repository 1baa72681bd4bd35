/*
 * Turns each battery-changed broadcast into a BatteryTelemetry snapshot, with runtime estimates
 * for the selected power profile, and publishes it with the profile, timer and drain-split state
 * as read-only StateFlows. setPowerProfile recomputes the estimates from the last snapshot without
 * waiting for a broadcast. onTorchActivated starts a once-per-second countdown on a background
 * scope that calls the auto-off callback when it reaches zero. The countdown job and the
 * remaining-seconds flow are shared between callers and that coroutine, and the instance lock
 * guards them. The receiver is registered at construction, so release must be called to unregister
 * it and cancel the scope.
 */
package com.example.hardware

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * onTorchAutoOffTriggered runs on a Dispatchers.Default thread while this instance's lock is held.
 */
class BatteryOptimizer(
    private val context: Context,
    private val onTorchAutoOffTriggered: () -> Unit
) {
    private val _telemetry = MutableStateFlow(BatteryTelemetry())
    val telemetry: StateFlow<BatteryTelemetry> = _telemetry.asStateFlow()

    private val _currentProfile = MutableStateFlow(PowerProfile.NORMAL)
    val currentProfile: StateFlow<PowerProfile> = _currentProfile.asStateFlow()

    private val _autoOffTimer = MutableStateFlow(TorchAutoOffTimer.FIFTEEN_MIN)
    val autoOffTimer: StateFlow<TorchAutoOffTimer> = _autoOffTimer.asStateFlow()

    /**
     * Null means no countdown is running; otherwise it holds the whole seconds still left.
     */
    private val _timerSecondsRemaining = MutableStateFlow<Int?>(null)
    val timerSecondsRemaining: StateFlow<Int?> = _timerSecondsRemaining.asStateFlow()

    private val _subsystemStats = MutableStateFlow(SubsystemDrainStats())
    val subsystemStats: StateFlow<SubsystemDrainStats> = _subsystemStats.asStateFlow()

    private var countdownJob: Job? = null
    /**
     * With the SupervisorJob, a failing countdown does not cancel the scope, so later activations
     * can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Broadcast receiver for real telemetry values
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_BATTERY_CHANGED) {
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 85)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // The level is normalised to a percentage: level 42 with scale 50 gives 84; a
                // scale of zero or below passes the raw level through.
                val pct = if (scale > 0) (level * 100) / scale else level

                val tempValue = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 260) // e.g. 260 = 26.0C
                // The extra is in tenths of a degree: 260 gives 26.0 °C, which becomes 78.8 °F on
                // the next line.
                val tempC = tempValue / 10.0f
                val tempF = (tempC * 9.0f / 5.0f) + 32.0f

                val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 4100) // e.g. 4100mV

                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery counts as charging as well.
                val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                               status == BatteryManager.BATTERY_STATUS_FULL

                val healthValue = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 2)
                // Only codes 3, 4 and 5 get their own labels; any other value, including the
                // fallback 2 when the extra is missing, reads "Good".
                val healthStr = when (healthValue) {
                    3 -> "Overheat Alert"
                    4 -> "Critical Low"
                    5 -> "Over Voltage"
                    else -> "Good"
                }

                // Update telemetrics using the new percentage
                updateEstimates(pct, charging, tempC, tempF, voltage, healthStr)
            }
        }
    }

    init {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        context.registerReceiver(batteryReceiver, filter)
    }

    /**
     * Example: pct 50 gives 7.7 Wh; under NORMAL at 1.2 W that is about 6.42 h, with 22.0 h at the
     * eco draw and about 51.3 h at the extreme draw.
     */
    private fun updateEstimates(pct: Int, isCharging: Boolean, tempC: Float, tempF: Float, voltage: Int, healthStr: String) {
        // Compute battery capacity estimates in hours, assuming a 15.4 Wh capacity
        val remainingWh = (pct.toFloat() / 100f) * 15.4f

        // Power draw in watts for the current profile
        val currentDraw = when (_currentProfile.value) {
            PowerProfile.NORMAL -> 1.2f
            PowerProfile.TACTICAL_PATROL -> 0.7f
            PowerProfile.WILDERNESS_ECO -> 0.35f
            PowerProfile.EXTREME_SURVIVAL -> 0.15f
        }

        val hoursCurrentLoad = if (currentDraw > 0) remainingWh / currentDraw else 24f
        val hoursEco = remainingWh / 0.35f
        val hoursExtreme = remainingWh / 0.15f

        // Replacing the whole snapshot means collectors see every field of one reading change
        // together.
        _telemetry.value = BatteryTelemetry(
            percentage = pct,
            isCharging = isCharging,
            temperatureCelsius = tempC,
            temperatureFahrenheit = tempF,
            voltageMv = voltage,
            health = healthStr,
            estimatedHoursRemainingCurrentLoad = hoursCurrentLoad,
            estimatedHoursRemainingEcoMode = hoursEco,
            estimatedHoursRemainingExtremeMode = hoursExtreme,
            currentPowerDrawWattsEstimate = currentDraw
        )
    }

    fun setPowerProfile(profile: PowerProfile, onBrightnessChange: (Float) -> Unit) {
        // This must be set before updateEstimates runs, because that method reads the profile to
        // pick the power draw.
        _currentProfile.value = profile
        // Apply the profile's brightness immediately
        onBrightnessChange(profile.brightnessFraction)
        
        // Recalculate estimates based on the newly chosen profile
        val current = _telemetry.value
        // Reuses the last readings; before any broadcast arrives, these are the BatteryTelemetry
        // defaults.
        updateEstimates(
            current.percentage,
            current.isCharging,
            current.temperatureCelsius,
            current.temperatureFahrenheit,
            current.voltageMv,
            current.health
        )
        
        // Power draw split per subsystem for the chosen profile
        when (profile) {
            // The four shares in each profile's split add up to 100.
            PowerProfile.NORMAL -> _subsystemStats.value = SubsystemDrainStats(45, 30, 15, 10)
            PowerProfile.TACTICAL_PATROL -> _subsystemStats.value = SubsystemDrainStats(55, 20, 15, 10)
            PowerProfile.WILDERNESS_ECO -> _subsystemStats.value = SubsystemDrainStats(70, 10, 12, 8)
            PowerProfile.EXTREME_SURVIVAL -> _subsystemStats.value = SubsystemDrainStats(85, 5, 5, 5)
        }
    }

    fun setAutoOffTimer(timer: TorchAutoOffTimer) {
        // Cancels a running countdown without starting a new one; the new duration takes effect on
        // the next onTorchActivated.
        _autoOffTimer.value = timer
        // Cancel any running countdown
        resetCountdownIfRunning()
    }

    fun onTorchActivated() {
        resetCountdownIfRunning()
        // A duration of zero or less starts no countdown and leaves the remaining-seconds flow
        // null.
        val durationMin = _autoOffTimer.value.durationMinutes
        if (durationMin > 0) {
            // Example: 2 minutes gives 120 seconds, so the callback fires after about 120
            // one-second delays.
            val totalSeconds = durationMin * 60
            _timerSecondsRemaining.value = totalSeconds
            // Kept so that resetCountdownIfRunning and release can cancel this countdown.
            countdownJob = scope.launch {
                var secLeft = totalSeconds
                while (secLeft > 0 && isActive) {
                    delay(1000L)
                    secLeft -= 1
                    // Under the lock that resetCountdownIfRunning cancels with, so a countdown
                    // cancelled once its delay has ended writes nothing.
                    synchronized(this@BatteryOptimizer) { if (isActive) _timerSecondsRemaining.value = secLeft }
                }
                // Only a countdown that reached zero fires, and a cancelled one never does.
                synchronized(this@BatteryOptimizer) {
                    if (secLeft == 0 && isActive) {
                        _timerSecondsRemaining.value = null
                        onTorchAutoOffTriggered()
                    }
                }
            }
        }
    }

    fun onTorchDeactivated() {
        resetCountdownIfRunning()
    }

    /**
     * Holds the same lock as the countdown's writes, so once this returns, a cancelled countdown
     * can neither publish a stale value nor fire the callback.
     */
    private fun resetCountdownIfRunning() = synchronized(this) {
        countdownJob?.cancel()
        countdownJob = null
        _timerSecondsRemaining.value = null
    }

    fun release() {
        // unregisterReceiver throws if the receiver is no longer registered; catching it lets
        // release be called more than once.
        try {
            context.unregisterReceiver(batteryReceiver)
        } catch (e: Exception) {
            // Ignore
        }
        countdownJob?.cancel()
        // Cancelling the scope ends every coroutine it started, and countdowns launched on it
        // afterwards never run.
        scope.cancel()
    }
}
