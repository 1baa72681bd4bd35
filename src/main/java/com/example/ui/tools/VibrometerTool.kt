/*
 * Turns acceleration sensor readings into a live vibration readout with statistics, a scrolling
 * graph and an optional threshold alert. VibrometerTool creates all of its mutable state itself.
 * It hands the state holders, with the gravity array, the tone generator and the vibrator, to a
 * VibrometerSensorListener registered for sensor events. Two DisposableEffects tie the tone
 * generator and the sensor registration to the time the tool is in composition. The UI draws from
 * the holders and writes to them only through reset, the alert switch, the two sliders and the
 * tone and vibrate chips.
 */
package com.example.ui.tools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface

/**
 * Tri-axis vibration meter: magnitude in m/s² and G, per-axis values, peak and average, an
 * 80-sample seismograph and a threshold alert with tone and/or vibration.
 */
@Composable
fun VibrometerTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // Used to reach the vibrator, audio and sensor system services below.
    val context = LocalContext.current

    // A working array shared with the listener, remembered so it survives recomposition; reset
    // leaves it untouched.
    val gravity = remember { FloatArray(3) }
    // A snapshot state list, so each change redraws the seismograph; it is read as a copy further
    // down.
    val seismographData = remember { mutableStateListOf<Float>() }
    val alertEnabled = remember { mutableStateOf(false) }
    // Alert window in m/s²; a reading inside it (both bounds inclusive) triggers the alert.
    val alertMin = remember { mutableFloatStateOf(2f) }
    val alertMax = remember { mutableFloatStateOf(30f) }
    // Tone and vibration are toggled independently by the chips at the bottom of the screen.
    val alertTone = remember { mutableStateOf(true) }
    val alertVibe = remember { mutableStateOf(true) }
    // The latest value per axis, shown in the X, Y and Z cards, with the magnitude shown in the
    // large readout.
    val accX = remember { mutableFloatStateOf(0f) }
    val accY = remember { mutableFloatStateOf(0f) }
    val accZ = remember { mutableFloatStateOf(0f) }
    val currentAcc = remember { mutableFloatStateOf(0f) }
    // peakAcc, accSum and sampleCount are the statistics that reset clears. The average below is
    // accSum divided by sampleCount.
    val peakAcc = remember { mutableFloatStateOf(0f) }
    val accSum = remember { mutableDoubleStateOf(0.0) }
    val sampleCount = remember { mutableLongStateOf(0L) }
    // isAlertTriggered drives the red banner. lastAlertTime is used only by the listener and is
    // not touched by reset.
    val isAlertTriggered = remember { mutableStateOf(false) }
    val lastAlertTime = remember { mutableLongStateOf(0L) }

    // Same vibrator lookup as the counter: VibratorManager on API 31 and up, the legacy service
    // before.
    val vibrator = remember {
        // getSystemService can return null or an unexpected type, so the safe casts leave vibrator
        // null instead of throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
    // Uses the alarm stream at volume 80 on a 0 to 100 scale. The constructor can throw, in which
    // case toneGenerator is null and the tool runs without a tone.
    val toneGenerator = remember {
        try {
            ToneGenerator(AudioManager.STREAM_ALARM, 80)
        } catch (e: Exception) {
            null
        }
    }
    // Keyed on Unit, so ToneReleaseDisposable is built once and its onDispose runs when the tool
    // leaves composition.
    DisposableEffect(Unit) { ToneReleaseDisposable(toneGenerator) }

    // The listener reads the alert states on every event, so changing them never re-registers it.
    DisposableEffect(Unit) {
        // Also keyed on Unit: the listener is registered once when the tool opens, and the
        // SensorUnregisterDisposable result runs when it leaves.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // Linear acceleration already has gravity removed; the plain accelerometer is filtered by
        // the listener instead.
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            ?: sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // The holders themselves, not their current values, are passed, so the listener's writes
        // reach this composable's readouts.
        val listener = VibrometerSensorListener(
            gravity, seismographData, alertEnabled, alertMin, alertMax, alertTone, toneGenerator,
            alertVibe, vibrator, accX, accY, accZ, currentAcc, peakAcc, accSum, sampleCount,
            isAlertTriggered, lastAlertTime
        )
        // With neither sensor available nothing is registered and every reading stays at zero, yet
        // SensorUnregisterDisposable is still returned.
        if (sensor != null) {
            sensorManager?.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        }
        SensorUnregisterDisposable(sensorManager, listener)
    }

    // The guard gives 0 instead of dividing by zero. For example, an accSum of 12.0 over 4 samples
    // shows 3.00, and right after reset it shows 0.00.
    val avgAcc = if (sampleCount.longValue > 0) (accSum.doubleValue / sampleCount.longValue).toFloat() else 0f
    // A plain copy of the state list, so the draw lambda and the semantics label use the same
    // samples for this frame.
    val seismo = seismographData.toList()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = SurvivalAmber)
                }
                Spacer(modifier = Modifier.width(4.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "VIBROMETER",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "TRI-AXIS SEISMOGRAPH & G-FORCE",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            // Reset clears the statistics and the graph; the gravity estimate is kept.
            IconButton(onClick = {
                peakAcc.floatValue = 0f
                accSum.doubleValue = 0.0
                sampleCount.longValue = 0L
                seismographData.clear()
                isAlertTriggered.value = false
            }) {
                Icon(Icons.Default.Refresh, contentDescription = "Reset Stats", tint = Color.Gray)
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Magnitude readout in m/s² and in G (standard gravity 9.80665 m/s²)
        Text(
            text = "%.2f m/s²".format(currentAcc.floatValue),
            color = Color.White,
            fontSize = 36.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FontFamily.Monospace
        )
        // The magnitude is divided by SensorManager.STANDARD_GRAVITY, so 19.6133 m/s² reads 2.000
        // G.
        Text(
            text = "%.3f G".format(currentAcc.floatValue / SensorManager.STANDARD_GRAVITY),
            color = EmergencyDistressRed,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
        // The banner shows only while isAlertTriggered is true; reset is the only place in this
        // composable that clears it.
        if (isAlertTriggered.value) {
            Text(
                text = "⚠ THRESHOLD TRIGGERED",
                color = TacticalObsidian,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .background(EmergencyDistressRed, RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Seismograph: the latest 80 magnitudes as strokes about the centre line, scaled to the
        // largest one shown
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .background(TacticalSurface, RoundedCornerShape(10.dp))
                .padding(8.dp)
                .semantics { contentDescription = "Seismograph of ${seismo.size} samples" }
        ) {
            // Strokes are mirrored about the centre line, so each sample extends the same distance
            // above and below it.
            val midY = size.height / 2f
            drawLine(TacticalBorder, Offset(0f, midY), Offset(size.width, midY), strokeWidth = 1.dp.toPx())
            // The tallest sample fills the half height, but the scale never drops below 1, so
            // quiet signals stay small and an empty or all-zero list never divides by zero. For
            // example, with a maximum of 5, a 2.5 sample reaches half of midY; with a maximum of
            // 0.4, a 0.4 sample reaches 40% of it.
            val scale = (seismo.maxOrNull() ?: 1f).coerceAtLeast(1f)
            // Dividing by 79 spreads 80 samples evenly, with the first at the left edge and the
            // 80th at the right edge.
            val step = size.width / 79f
            seismo.forEachIndexed { i, m ->
                val h = (m / scale) * midY
                drawLine(
                    EmergencyDistressRed,
                    Offset(i * step, midY - h),
                    Offset(i * step, midY + h),
                    strokeWidth = 2.dp.toPx()
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Per-axis values, then peak and average
        listOf(
            listOf("X" to accX.floatValue, "Y" to accY.floatValue, "Z" to accZ.floatValue),
            listOf("PEAK" to peakAcc.floatValue, "AVG" to avgAcc)
        ).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each card takes weight 1, so the three axis cards share their row equally, as do
                // the PEAK and AVG cards in theirs. Only PEAK is coloured amber.
                row.forEach { (label, value) ->
                    Card(
                        modifier = Modifier.weight(1f),
                        colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                        border = BorderStroke(1.dp, TacticalBorder)
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(label, color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                            Text(
                                text = "%.2f".format(value),
                                color = if (label == "PEAK") SurvivalAmber else TacticalCyan,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
            }
        }

        // Threshold alert panel
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = TacticalSurface),
            border = BorderStroke(1.dp, if (alertEnabled.value) EmergencyDistressRed else TacticalBorder)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "THRESHOLD ALERT",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // The switch only flips alertEnabled, which the listener reads; while it is
                    // on, the panel border turns red.
                    Switch(
                        checked = alertEnabled.value,
                        onCheckedChange = { alertEnabled.value = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = EmergencyDistressRed)
                    )
                }
                Text(
                    text = "MIN %.1f m/s²".format(alertMin.floatValue),
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
                // MIN and MAX each run from 0 to 30 m/s², start at 2 and 30, and move
                // independently, writing straight into the holders the listener reads.
                Slider(
                    value = alertMin.floatValue,
                    onValueChange = { alertMin.floatValue = it },
                    valueRange = 0f..30f,
                    colors = SliderDefaults.colors(thumbColor = EmergencyDistressRed, activeTrackColor = EmergencyDistressRed)
                )
                Text(
                    text = "MAX %.1f m/s²".format(alertMax.floatValue),
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
                Slider(
                    value = alertMax.floatValue,
                    onValueChange = { alertMax.floatValue = it },
                    valueRange = 0f..30f,
                    colors = SliderDefaults.colors(thumbColor = SurvivalAmber, activeTrackColor = SurvivalAmber)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Pairing each label with its boolean holder lets one loop build both chips,
                    // and each chip toggles only its own holder.
                    listOf("TONE" to alertTone, "VIBRATE" to alertVibe).forEach { (label, state) ->
                        FilterChip(
                            selected = state.value,
                            onClick = { state.value = !state.value },
                            label = { Text(label, fontSize = 11.sp, fontFamily = FontFamily.Monospace) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = TacticalSurface,
                                labelColor = Color.LightGray,
                                selectedContainerColor = FieldMedicGreen.copy(alpha = 0.25f),
                                selectedLabelColor = FieldMedicGreen
                            )
                        )
                    }
                }
            }
        }
    }
}
