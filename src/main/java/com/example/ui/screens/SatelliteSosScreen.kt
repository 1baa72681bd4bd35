/*
 * Builds the satellite SOS screen by collecting the satellite manager's telemetry and distress
 * report, the GPS fix and the compass reading as Compose state, so any change to them redraws the
 * screen. Compass samples are also pushed back into the satellite manager, which derives the
 * alignment telemetry that the sky dial, lock text and signal bars show. Every report control
 * writes a modified copy of the report through updateDistressReport, and the report together with
 * the GPS fix regenerates the compressed payload preview. The transmit button passes the current
 * fix to the view model, whose progress callback fills the local step and fraction state, and the
 * dispatched payload is shown once telemetry reports success.
 */
package com.example.ui.screens

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SatelliteAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.location.SatelliteEmergencyType
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalCyan
import com.example.viewmodel.SurvivalViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SatelliteSosScreen(
    viewModel: SurvivalViewModel,
    modifier: Modifier = Modifier
) {
    val satellite = viewModel.satelliteManager
    val telemetry by satellite.telemetry.collectAsState()
    val report by satellite.distressReport.collectAsState()
    val gps by viewModel.locationManager.gpsState.collectAsState()
    val compass by viewModel.sensors.compassData.collectAsState()
    // remember without keys runs the modem check once when the screen enters composition, and
    // never again on later recompositions.
    val hasNativeModem = remember { satellite.isHardwareSatelliteSupported() }

    // Progress of the transmission started here, as reported by its callback
    var stepLabel by remember { mutableStateOf("") }
    // The fraction is compared against 1f to turn the bar green. It stays at 0 with an empty label
    // until the first callback arrives, and both values are lost when the screen leaves
    // composition.
    var progress by remember { mutableFloatStateOf(0f) }

    // The pointing game only gets a signal from the phone's heading and tilt.
    LaunchedEffect(Unit) {
        // The Unit key starts this collector once per entry into composition. collect suspends for
        // as long as the screen is shown and is cancelled when it leaves, so every compass sample
        // reaches the satellite manager while the dial is visible.
        viewModel.sensors.compassData.collect { satellite.updateDeviceOrientation(it.azimuthDegrees, it.pitchDegrees) }
    }

    // A short beep each time the aim locks onto the satellite
    val toneGenerator = remember {
        try {
            // The ToneGenerator constructor can throw when the audio system cannot provide a tone
            // generator. The screen then keeps null, and the ?. call below silently skips the
            // beep; 80 is the volume on ToneGenerator's 0 to 100 scale.
            ToneGenerator(AudioManager.STREAM_ALARM, 80)
        } catch (e: Exception) {
            null
        }
    }
    // A DisposableEffect block must return a DisposableEffectResult, so the tone generator's
    // cleanup is whatever SatelliteSosDisposable does when the screen leaves composition.
    DisposableEffect(Unit) { SatelliteSosDisposable(toneGenerator) }
    // Keyed on the aligned flag, this effect restarts only when the flag changes value. The 200 ms
    // beep therefore plays on each change from unaligned to aligned, and also on first composition
    // if the aim is already locked.
    LaunchedEffect(telemetry.isAlignedWithSatellite) {
        if (telemetry.isAlignedWithSatellite) toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200)
    }

    // The payload is recomputed only when the report or the GPS state changes by equality, not on
    // every recomposition caused by telemetry or compass updates.
    val payload = remember(report, gps) {
        satellite.generateCompressedSatellitePayload(gps.latitude, gps.longitude, gps.altitudeMeters)
    }
    // One colour is shared by the dial's phone marker and aim line, the status text and the lit
    // signal bars.
    val lockColor = if (telemetry.isAlignedWithSatellite) FieldMedicGreen else SurvivalAmber

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // maxWidth is the width the parent allows, read before the column caps itself at 600 dp.
        val isVerySmall = maxWidth < 360.dp
        // The dial takes 70% of the width up to 220 dp. For example, 300 dp gives 210 dp and 400
        // dp gives 220 dp.
        val dialSize = minOf(220.dp, maxWidth * 0.7f)

        // widthIn comes after fillMaxSize, so on wide screens the column is limited to 600 dp and
        // centred by the TopCenter alignment above.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 600.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (isVerySmall) 10.dp else 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.SatelliteAlt, contentDescription = null, tint = TacticalCyan, modifier = Modifier.size(22.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "SATELLITE SOS",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Black, letterSpacing = 1.sp),
                    color = TacticalCyan
                )
            }
            Text(
                text = (if (hasNativeModem) "NATIVE NTN MODEM · " else "NO NTN MODEM · SMS/SHARE RELAY · ") + telemetry.constellationName,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(modifier = Modifier.height(12.dp))

            // 1. Pointing aid: the sky seen from below, zenith in the middle and the horizon at
            // the rim; the ring around the satellite is the 16° lock window.
            Box(modifier = Modifier.size(dialSize), contentAlignment = Alignment.TopCenter) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val radius = size.minDimension / 2f
                    val centre = Offset(size.width / 2f, size.height / 2f)
                    fun sky(azimuthDeg: Float, elevationDeg: Float): Offset {
                        // Elevation maps linearly to distance from the centre. 90° lands at the
                        // centre, 45° at half the radius and 0° on the rim, and values outside 0
                        // to 90 are clamped so negative elevations stay on the rim.
                        val r = radius * (90f - elevationDeg.coerceIn(0f, 90f)) / 90f
                        val a = Math.toRadians(azimuthDeg.toDouble())
                        // Azimuth 0 points straight up, matching the N label, and 90 points right.
                        // The y term is subtracted because screen y grows downward.
                        return Offset(centre.x + r * sin(a).toFloat(), centre.y - r * cos(a).toFloat())
                    }
                    // The rings sit at the horizon, 30° and 60° elevation (radius times 1, 2/3 and
                    // 1/3). The 1 px inset keeps the outer stroke from being clipped by the canvas
                    // edge.
                    listOf(1f, 2f / 3f, 1f / 3f).forEach {
                        drawCircle(Color.White.copy(alpha = 0.25f), radius * it - 1f, centre, style = Stroke(1.dp.toPx()))
                    }
                    drawLine(Color.White.copy(alpha = 0.2f), Offset(centre.x, 0f), Offset(centre.x, size.height))
                    drawLine(Color.White.copy(alpha = 0.2f), Offset(0f, centre.y), Offset(size.width, centre.y))
                    val target = sky(telemetry.orbitalAzimuthDeg, telemetry.orbitalElevationDeg)
                    // Using the absolute pitch as the phone's elevation makes tilting up or down
                    // plot at the same spot. A pitch of 90° or more puts the marker at the centre.
                    val phone = sky(compass.azimuthDegrees, abs(compass.pitchDegrees))
                    // In this projection, 16/90 of the radius equals 16° of elevation. With a 100
                    // px radius the ring is about 17.8 px wide around the target.
                    drawCircle(TacticalCyan.copy(alpha = 0.2f), radius * 16f / 90f, target)
                    drawCircle(TacticalCyan, 6.dp.toPx(), target)
                    drawLine(lockColor.copy(alpha = 0.6f), phone, target, strokeWidth = 2.dp.toPx())
                    drawCircle(lockColor, 9.dp.toPx(), phone, style = Stroke(2.5.dp.toPx()))
                }
                // The Box's TopCenter alignment places this label at the top of the dial, where
                // azimuth 0 is drawn.
                Text("N", color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Alignment is checked first, so a locked aim always shows LOCKED even though the
            // satellite is also connected.
            Text(
                text = when {
                    telemetry.isAlignedWithSatellite -> "LOCKED ON ${telemetry.satelliteId}"
                    telemetry.isSatelliteConnected -> "WEAK CARRIER · REFINE AIM"
                    else -> "NO SIGNAL · POINT TOWARD THE SATELLITE"
                },
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Black, letterSpacing = 1.sp),
                color = lockColor,
                modifier = Modifier.testTag("satellite_lock_status")
            )
            // The four bars are 8, 12, 16 and 20 dp tall. Bar n is lit while n is at most
            // signalStrengthBars, so a count of 0 or below lights none and 4 or more lights all.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                (1..4).forEach { bar ->
                    Box(
                        modifier = Modifier
                            .width(6.dp)
                            .height((4 + bar * 4).dp)
                            .background(if (bar <= telemetry.signalStrengthBars) lockColor else MaterialTheme.colorScheme.surfaceVariant)
                    )
                }
                Spacer(modifier = Modifier.width(6.dp))
                // Locale.US keeps the decimal point as a dot whatever the device locale is, so
                // 2.35 renders as "2.4" (or "2.3", depending on rounding of the float).
                Text(
                    text = "${telemetry.carrierRssiDbm} dBm · DRIFT %.1f°".format(Locale.US, telemetry.alignmentErrorDeg),
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                )
            }
            // All four angles are rounded to whole degrees, and the tilt uses the same absolute
            // pitch the dial plots.
            Text(
                text = "TARGET AZ %.0f° EL %.0f° · PHONE AZ %.0f° TILT %.0f°".format(
                    Locale.US, telemetry.orbitalAzimuthDeg, telemetry.orbitalElevationDeg, compass.azimuthDegrees, abs(compass.pitchDegrees)
                ),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = "${telemetry.satelliteId} · next pass in ${telemetry.nextPassWindowSeconds} s",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("AUTO-ALIGN (skip pointing)", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // The switch ignores the new checked value and just toggles. Its position changes
                // only when the telemetry flow emits the new isAutoAligned state.
                Switch(
                    checked = telemetry.isAutoAligned,
                    onCheckedChange = { satellite.toggleAutoAlign() },
                    modifier = Modifier.testTag("auto_align_switch")
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 2. Distress report that goes into the compressed payload
            SectionLabel("DISTRESS REPORT")
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // There is one chip per enum entry, and the selected chip is whichever equals the
                // report's type. A click replaces only the type in a copy of the report, and the
                // test tag is "emergency_" followed by the lowercased entry name.
                SatelliteEmergencyType.entries.forEach { type ->
                    FilterChip(
                        selected = type == report.emergencyType,
                        onClick = { satellite.updateDistressReport(report.copy(emergencyType = type)) },
                        label = { Text(type.label, fontSize = if (isVerySmall) 11.sp else 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = EmergencyDistressRed.copy(alpha = 0.25f)),
                        modifier = Modifier.testTag("emergency_${type.name.lowercase()}")
                    )
                }
            }
            Text(
                text = report.emergencyType.description,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth()
            )
            // Party size never drops below 1, and the injured count is cut down with it. For
            // example, party 3 with 3 injured becomes 2 and 2 on minus, while minus at party 1
            // sends 0, which is coerced back to 1.
            CountStepper("PARTY SIZE", report.partySize, "party_size") {
                satellite.updateDistressReport(report.copy(partySize = it.coerceAtLeast(1), injuredCount = report.injuredCount.coerceAtMost(it.coerceAtLeast(1))))
            }
            CountStepper("INJURED", report.injuredCount, "injured_count") {
                // The injured count stays within 0 to party size. With a party of 2 and 2 injured,
                // plus sends 3, which is clamped back to 2.
                satellite.updateDistressReport(report.copy(injuredCount = it.coerceIn(0, report.partySize)))
            }
            CountStepper("SUPPLIES (DAYS)", report.suppliesRemainingDays, "supplies_days") {
                // Supplies are kept at zero or above, with no upper limit.
                satellite.updateDistressReport(report.copy(suppliesRemainingDays = it.coerceAtLeast(0)))
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("CAN WALK", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold), modifier = Modifier.weight(1f))
                Switch(
                    checked = report.canWalk,
                    onCheckedChange = { satellite.updateDistressReport(report.copy(canWalk = it)) },
                    modifier = Modifier.testTag("can_walk_switch")
                )
            }
            // Each keystroke writes a full copy of the report with the complete field text.
            OutlinedTextField(
                value = report.additionalNotes,
                onValueChange = { satellite.updateDistressReport(report.copy(additionalNotes = it)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("distress_notes_field"),
                label = { Text("Notes (first 30 characters are sent)", fontSize = 10.sp) },
                textStyle = MaterialTheme.typography.bodySmall
            )

            Spacer(modifier = Modifier.height(10.dp))

            // 3. What the burst will carry
            SectionLabel("SBD PAYLOAD · ${payload.length} CHARS")
            Text(
                text = payload,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                    .padding(8.dp)
                    .testTag("payload_preview")
            )

            Spacer(modifier = Modifier.height(12.dp))

            // 4. Staged burst, then the SMS/share hand-off; the view model logs the result.
            Button(
                onClick = {
                    viewModel.transmitSatelliteSos(gps.latitude, gps.longitude, gps.altitudeMeters) { label, fraction ->
                        stepLabel = label
                        // The callback writes both states, which makes the progress block below
                        // appear and update. Each new transmission overwrites the values from the
                        // previous one.
                        progress = fraction
                    }
                },
                enabled = !telemetry.isTransmitting,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("transmit_satellite_button"),
                colors = ButtonDefaults.buttonColors(containerColor = EmergencyDistressRed, contentColor = Color.White)
            ) {
                Icon(Icons.Filled.SatelliteAlt, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(8.dp))
                // The label and the button's enabled state both follow isTransmitting, so a second
                // burst cannot be started until telemetry reports the first has ended.
                Text(if (telemetry.isTransmitting) "TRANSMITTING..." else "TRANSMIT SATELLITE SOS", fontWeight = FontWeight.Black)
            }
            // The block stays hidden until the first callback sets a label. After that it stays
            // visible, showing the last reported step, for as long as the screen remains composed.
            if (stepLabel.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                // The bar turns green only when the reported fraction reaches 1 or more.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = if (progress >= 1f) FieldMedicGreen else TacticalCyan,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
                // The percentage is truncated, not rounded, so a fraction of 0.456 shows 45%.
                Text(
                    text = "${(progress * 100).toInt()}% · $stepLabel",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("transmit_progress_text")
                )
            }

            // Copying into a local val lets the null check below smart-cast it. Kotlin will not
            // smart-cast a property read from another class's state across modules or through
            // custom getters.
            val sentPayload = telemetry.lastDispatchedPayload
            if (telemetry.isDispatchSuccessful && sentPayload != null) {
                Spacer(modifier = Modifier.height(10.dp))
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("dispatch_confirmation"),
                    colors = CardDefaults.cardColors(containerColor = FieldMedicGreen.copy(alpha = 0.15f))
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        // The formatter is pinned to UTC with a US locale, so the time does not
                        // depend on the device's time zone. The timestamp is read as epoch
                        // milliseconds by Date(long).
                        val time = SimpleDateFormat("HH:mm:ss 'UTC'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                            .format(Date(telemetry.lastDispatchTimestamp))
                        Text("✓ SOS DISPATCHED $time", color = FieldMedicGreen, fontWeight = FontWeight.Black, fontSize = 13.sp)
                        Text(sentPayload, fontFamily = FontFamily.Monospace, fontSize = 10.sp)
                    }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * The stepper reports value minus or plus 1 without any clamping, so each caller's onChange must
 * keep the range, as the three callers above do. Its test tags are derived from tag with the
 * suffixes _minus, _value and _plus.
 */
@Composable
private fun CountStepper(label: String, value: Int, tag: String, onChange: (Int) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold), modifier = Modifier.weight(1f))
        IconButton(onClick = { onChange(value - 1) }, modifier = Modifier.testTag("${tag}_minus")) {
            Icon(Icons.Filled.Remove, contentDescription = "Fewer")
        }
        Text("$value", fontWeight = FontWeight.Black, fontSize = 16.sp, modifier = Modifier.testTag("${tag}_value"))
        IconButton(onClick = { onChange(value + 1) }, modifier = Modifier.testTag("${tag}_plus")) {
            Icon(Icons.Filled.Add, contentDescription = "More")
        }
    }
}
