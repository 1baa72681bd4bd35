/*
 * Tracks simulated satellite link telemetry and the current distress report as state flows, and
 * turns them into a compact SOS text message. Orientation updates measure drift from the orbital
 * target held in telemetry and map it to signal bars and RSSI, unless auto-align has pinned the
 * link at full strength. Both send paths build the payload from the current report, record it in
 * telemetry and pass it to sendSmsOrShare; the suspend path first steps through timed progress
 * stages.
 */
package com.example.location

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SatelliteSosManager(private val context: Context) {

    /**
     * Private mutable flows are exposed as read-only views; every write assigns a new value,
     * mostly via copy, so collectors see each change.
     */
    private val _telemetry = MutableStateFlow(SatelliteTelemetry())
    val telemetry: StateFlow<SatelliteTelemetry> = _telemetry.asStateFlow()

    private val _distressReport = MutableStateFlow(SatelliteDistressReport())
    val distressReport: StateFlow<SatelliteDistressReport> = _distressReport.asStateFlow()

    /**
     * Checks if the device exposes the platform satellite telephony service.
     */
    fun isHardwareSatelliteSupported(): Boolean {
        // Below API 34 the satellite service is treated as absent; on newer releases, a missing
        // class or any exception during lookup also yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return try {
                Class.forName("android.telephony.satellite.SatelliteManager")
                context.getSystemService("satellite") != null
            } catch (e: Exception) {
                false
            }
        }
        return false
    }

    /**
     * Toggles auto-align mode.
     */
    fun toggleAutoAlign() {
        setAutoAlign(!_telemetry.value.isAutoAligned)
    }

    /**
     * Directly sets the auto-align state.
     */
    fun setAutoAlign(enabled: Boolean) {
        if (enabled) {
            // Enabling pins the link at four bars and zero error; disabling only clears the flag,
            // so the pinned values stay until the next orientation update recomputes them.
            _telemetry.value = _telemetry.value.copy(
                isSatelliteConnected = true,
                signalStrengthBars = 4,
                carrierRssiDbm = -84,
                isAlignedWithSatellite = true,
                alignmentErrorDeg = 0f,
                isAutoAligned = true
            )
        } else {
            _telemetry.value = _telemetry.value.copy(
                isAutoAligned = false
            )
        }
    }

    /**
     * Called when the device rotation/orientation sensor updates.
     */
    fun updateDeviceOrientation(deviceAzimuthDeg: Float, devicePitchDeg: Float) {
        // While auto-aligned, sensor readings are ignored so the pinned values are not
        // overwritten.
        if (_telemetry.value.isAutoAligned) return

        val orbitalAzimuth = _telemetry.value.orbitalAzimuthDeg
        val orbitalElevation = _telemetry.value.orbitalElevationDeg

        // Difference in heading (azimuth)
        var dAz = abs(deviceAzimuthDeg - orbitalAzimuth)
        // Example: device 350 and orbit 10 give 340, folded to 20.
        if (dAz > 180f) dAz = 360f - dAz // Account for compass wrap-around (359° vs 1°)

        // Difference in elevation (tilt) - phone pitch goes 0 (flat) to 90 (vertical upward)
        val devicePitch = abs(devicePitchDeg).coerceIn(0f, 90f)
        // Pitch is made absolute and clamped to 0..90 first, so -30 and 30 both compare as 30
        // against the orbital elevation.
        val dEl = abs(devicePitch - orbitalElevation)

        // Combined Euclidean alignment drift
        val drift = sqrt(dAz * dAz + dEl * dEl)

        // Defined target window (Aligned if drift <= 16°)
        val isAligned = drift <= 16f

        // Simulate signal strength based on alignment drift
        val strength = when {
            // Bounds are checked in order and the first match wins; a drift of 15, from dAz 9 and
            // dEl 12 via sqrt(81 + 144), gives 3 bars.
            drift <= 12f -> 4
            drift <= 24f -> 3
            drift <= 38f -> 2
            drift <= 55f -> 1
            else -> 0
        }

        // Translate strength to realistic dBm values
        val dbm = when (strength) {
            4 -> -84
            3 -> -96
            2 -> -106
            1 -> -118
            else -> -128
        }

        // The link counts as connected from 2 bars up, so a drift between 16 and 38 degrees is
        // connected yet not aligned.
        _telemetry.value = _telemetry.value.copy(
            isSatelliteConnected = strength >= 2,
            signalStrengthBars = strength,
            carrierRssiDbm = dbm,
            isAlignedWithSatellite = isAligned,
            alignmentErrorDeg = drift
        )
    }

    /**
     * Updates the active Satellite Emergency Report details.
     */
    fun updateDistressReport(report: SatelliteDistressReport) {
        // Replaces the whole report; later payloads read whichever report is current when they are
        // built.
        _distressReport.value = report
    }

    /**
     * Compresses location, device state and distress codes into a compact SBD message.
     */
    fun generateCompressedSatellitePayload(
        latitude: Double,
        longitude: Double,
        altitudeM: Double
    ): String {
        val report = _distressReport.value
        // Locale.US keeps a dot decimal separator, which the comma-separated LOC field relies on;
        // at five decimals, 12.345678 becomes 12.34568.
        val lat = String.format(Locale.US, "%.5f", latitude)
        val lon = String.format(Locale.US, "%.5f", longitude)
        val alt = "${altitudeM.roundToInt()}m"
        val battery = getBatteryLevel()
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
        // output is UTC hours and minutes, such as 14:05Z.
        val timeFormat = SimpleDateFormat("HH:mm'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val timeUtc = timeFormat.format(Date())

        val walkStr = if (report.canWalk) "WLK:Y" else "WLK:N"
        // Notes are cut to their first 30 characters and appended after a spaced bar; blank notes
        // add nothing.
        val notes = if (report.additionalNotes.isNotBlank()) " | ${report.additionalNotes.take(30)}" else ""

        // Pattern: SOS:CODE|P:#|INJ:#|STATUS|SUP:#D|LOC:lat,lon|ALT:Xm|BAT:XX%|T:HH:mmZ[ | notes]
        return "SOS:${report.emergencyType.code}|P:${report.partySize}|INJ:${report.injuredCount}|$walkStr|SUP:${report.suppliesRemainingDays}D|LOC:$lat,$lon|ALT:$alt|BAT:$battery%|T:$timeUtc$notes"
    }

    private fun getBatteryLevel(): Int {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // Returns the capacity percentage; if the service is not a BatteryManager, the result is
        // 85.
        return bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 85
    }

    /**
     * Simulates a staged satellite burst transmission with progress updates,
     * then hands the payload to an SMS or share intent.
     */
    suspend fun performSatelliteTransmission(
        latitude: Double,
        longitude: Double,
        altitudeM: Double,
        onProgress: (String, Float) -> Unit
    ): String {
        // The payload is built before the staged updates, so its time and battery reflect the
        // moment the call starts.
        val payload = generateCompressedSatellitePayload(latitude, longitude, altitudeM)

        // Simulated burst sequence
        _telemetry.value = _telemetry.value.copy(
            isTransmitting = true,
            transmitProgress = 0.15f,
            transmitStepLabel = "MODULATING 3GPP REL-17 SBD BURST..."
        )
        onProgress("MODULATING 3GPP REL-17 SBD BURST...", 0.15f)
        // Each stage updates telemetry and calls onProgress with the same label and fraction
        // before suspending; the three delays add up to 2.1 seconds.
        delay(600)

        _telemetry.value = _telemetry.value.copy(
            transmitProgress = 0.45f,
            transmitStepLabel = "ACQUIRING LEO ORBITAL CARRIER: IRIDIUM-NEXT..."
        )
        onProgress("ACQUIRING LEO ORBITAL CARRIER: IRIDIUM-NEXT...", 0.45f)
        delay(700)

        _telemetry.value = _telemetry.value.copy(
            transmitProgress = 0.80f,
            transmitStepLabel = "UPLINKING 144-BIT TELEGRAM TO COSPAS-SARSAT MCC..."
        )
        onProgress("UPLINKING 144-BIT TELEGRAM TO COSPAS-SARSAT MCC...", 0.80f)
        delay(800)

        // Only this final stage clears isTransmitting and records the payload, timestamp and
        // success flag.
        _telemetry.value = _telemetry.value.copy(
            isTransmitting = false,
            transmitProgress = 1.0f,
            transmitStepLabel = "BURST ACKNOWLEDGED BY ORBITAL RELAY GATEWAY",
            lastDispatchedPayload = payload,
            lastDispatchTimestamp = System.currentTimeMillis(),
            isDispatchSuccessful = true
        )
        onProgress("BURST ACKNOWLEDGED BY ORBITAL RELAY GATEWAY", 1.0f)

        // Hand the payload to the SMS app, falling back to a share chooser
        sendSmsOrShare(context, "112", payload, "Broadcast Satellite SOS Packet")

        return payload
    }

    /**
     * Records the payload and dispatches it via SMS intent without the simulated burst.
     */
    fun dispatchSatelliteSos(latitude: Double, longitude: Double, altitudeM: Double) {
        // This path records the payload the same way as the final burst stage, but leaves transmit
        // progress and isTransmitting untouched and does not suspend.
        val payload = generateCompressedSatellitePayload(latitude, longitude, altitudeM)
        _telemetry.value = _telemetry.value.copy(
            lastDispatchedPayload = payload,
            lastDispatchTimestamp = System.currentTimeMillis(),
            isDispatchSuccessful = true
        )

        sendSmsOrShare(context, "112", payload, "Broadcast Satellite SOS Packet")
    }
}
