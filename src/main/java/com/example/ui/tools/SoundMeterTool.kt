/*
 * Shows a live sound level meter: the screen owns every reading as remembered state, hands that
 * state to monitorSoundLevel on the IO dispatcher, and redraws whenever the monitor writes new
 * values. The monitor runs only while monitoring is switched on and microphone permission is held,
 * and either flag turning false cancels it. From the shared state the screen derives the average,
 * a colour band, a 240° gauge, min/avg/max cards and a waveform line. The reset button clears the
 * statistics in place, so a running monitor keeps writing into the same state objects.
 */
package com.example.ui.tools

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import com.example.ui.theme.TacticalSurfaceVariant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Real-time sound pressure level from the microphone, with min / average / max and a waveform of
 * the latest readings.
 */
@Composable
fun SoundMeterTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val context = LocalContext.current

    // Starts true, so measuring begins as soon as the screen appears if permission is already
    // granted.
    val isMonitoring = remember { mutableStateOf(true) }
    // Appended to by the monitor and read here as a snapshot for the waveform; reset empties it in
    // place rather than replacing it, so the monitor's reference stays valid.
    val waveformHistory = remember { mutableStateListOf<Float>() }
    val currentDb = remember { mutableFloatStateOf(0f) }
    // monitorSoundLevel only lowers min and raises max, so they start beyond its 15–120 dB range.
    val minDb = remember { mutableFloatStateOf(120f) }
    val maxDb = remember { mutableFloatStateOf(0f) }
    // Sum and count are kept instead of a running average, so the mean is recomputed exactly on
    // each composition and reset only needs to zero both; a Double and a Long leave room for long
    // sessions.
    val avgDbSum = remember { mutableDoubleStateOf(0.0) }
    val sampleCount = remember { mutableLongStateOf(0L) }

    // Checked once, on first composition; after that only the launcher's result changes it, which
    // in turn re-keys the LaunchedEffect below.
    val hasPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant flips the flag, which restarts the effect and begins monitoring without leaving the
    // screen; a denial leaves the prompt showing.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { granted: Boolean -> hasPermission.value = granted }
    )

    // Restarted whenever monitoring or the permission changes; stopping cancels the blocking
    // reader on the IO dispatcher, which releases the recorder.
    LaunchedEffect(isMonitoring.value, hasPermission.value) {
        // Both flags must be true; otherwise the effect body ends at once and nothing reads the
        // microphone.
        if (isMonitoring.value && hasPermission.value) {
            withContext(Dispatchers.IO) {
                // All seven state holders are passed by reference, so the monitor's writes land in
                // the same state this screen reads; isMonitoring is handed over as well.
                monitorSoundLevel(isMonitoring, waveformHistory, currentDb, minDb, maxDb, avgDbSum, sampleCount)
            }
        }
    }

    // Guarded by the count so an empty session shows 0 instead of dividing by zero; for example a
    // sum of 1950.0 over 30 samples gives 65.0 dB.
    val avgDb = if (sampleCount.longValue > 0) (avgDbSum.doubleValue / sampleCount.longValue).toFloat() else 0f
    // Until the first sample min is still 120 and max 0, which are not real readings, so the cards
    // show dashes instead.
    val hasSamples = sampleCount.longValue > 0
    // Bands: below 60 dB green, 60 up to 85 amber, 85 and above red; for example 72 dB is amber.
    // The same colour fills the gauge arc and the dB label.
    val levelColor = when {
        currentDb.floatValue < 60f -> FieldMedicGreen
        currentDb.floatValue < 85f -> SurvivalAmber
        else -> EmergencyDistressRed
    }
    // A plain copy taken during composition, so the Canvas draws a stable list while the monitor
    // keeps appending; reading the list here also makes each change recompose the screen.
    val waveform = waveformHistory.toList()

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
                IconButton(onClick = onBack, content = SoundMeterToolComposables.arrowBackIcon)
                Spacer(modifier = Modifier.width(4.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "SOUND METER",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "REAL-TIME ACOUSTIC SPL",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            // Reset clears the statistics and the waveform; the running monitor carries on.
            IconButton(
                onClick = {
                    minDb.floatValue = 120f
                    maxDb.floatValue = 0f
                    avgDbSum.doubleValue = 0.0
                    sampleCount.longValue = 0L
                    waveformHistory.clear()
                },
                content = SoundMeterToolComposables.resetStatsIcon
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // The prompt appears only while permission is missing; the gauge and statistics stay
        // visible below it at their current values.
        if (!hasPermission.value) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                PermissionPrompt(
                    message = "Microphone access is needed to measure sound levels.",
                    buttonColor = FieldMedicGreen,
                    onRequest = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    buttonContent = SoundMeterToolComposables.grantAccessButtonText
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
        }

        // dB gauge: a 240° arc over the 15–120 dB range the monitor reports
        Box(modifier = Modifier.size(220.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Inset by 12 dp so the 14 dp stroke, centred on the radius, stays inside the box;
                // in the 220 dp box the radius is 98 dp.
                val radius = size.minDimension / 2f - 12.dp.toPx()
                val topLeft = Offset(size.width / 2f - radius, size.height / 2f - radius)
                // Maps 15 dB to 0 and 120 dB to 1; for example 67.5 dB gives 52.5 / 105 = 0.5, a
                // 120° sweep. Clamping pins quieter or louder readings to the ends.
                val progress = ((currentDb.floatValue - 15f) / 105f).coerceIn(0f, 1f)
                // The track: drawArc measures angles clockwise from three o'clock, so 150° starts
                // at lower left and the 240° sweep ends at lower right, leaving the opening at the
                // bottom.
                drawArc(
                    color = TacticalSurfaceVariant,
                    startAngle = 150f,
                    sweepAngle = 240f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = 14.dp.toPx(), cap = StrokeCap.Round)
                )
                // The filled part, drawn after the track so it lies on top, with the same geometry
                // and only the sweep scaled.
                drawArc(
                    color = levelColor,
                    startAngle = 150f,
                    sweepAngle = progress * 240f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = 14.dp.toPx(), cap = StrokeCap.Round)
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // One decimal place, formatted with the default locale.
                Text(
                    text = "%.1f".format(currentDb.floatValue),
                    color = Color.White,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = "dB",
                    color = levelColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Min / Avg / Max statistics
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each triple is label, text and colour; the text falls back to dashes until the first
            // sample, as hasSamples decides, and equal weights give the three cards the same
            // width.
            listOf(
                Triple("MIN", if (hasSamples) "%.1f dB".format(minDb.floatValue) else "--", FieldMedicGreen),
                Triple("AVG", if (hasSamples) "%.1f dB".format(avgDb) else "--", SurvivalAmber),
                Triple("MAX", if (hasSamples) "%.1f dB".format(maxDb.floatValue) else "--", EmergencyDistressRed)
            ).forEach { (label, value, color) ->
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
                            text = value,
                            color = color,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Waveform of the latest readings, oldest on the left
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .background(TacticalSurface, RoundedCornerShape(10.dp))
                .padding(8.dp)
                .semantics { contentDescription = "Waveform of ${waveform.size} readings" }
        ) {
            // A line needs at least two points, so an empty history or a single reading draws
            // nothing.
            if (waveform.size > 1) {
                // The width is split into 49 gaps, so a history of 50 readings spans edge to edge,
                // with index 0 at the left.
                val step = size.width / 49f
                val path = Path()
                // Each reading maps to height as on the gauge: 15 dB on the bottom edge and 120 dB
                // on the top, so 67.5 dB sits halfway; out-of-range values are clamped to an edge.
                waveform.forEachIndexed { i, db ->
                    val y = size.height * (1f - ((db - 15f) / 105f).coerceIn(0f, 1f))
                    // The first point opens the path; every later one adds a segment to the next x
                    // step.
                    if (i == 0) path.moveTo(0f, y) else path.lineTo(i * step, y)
                }
                // The Stroke style draws only the line; the default fill would close the path into
                // a shape.
                drawPath(path, color = FieldMedicGreen, style = Stroke(width = 2.dp.toPx()))
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Disabled without permission, since the effect would not start anyway. Toggling the flag
        // re-keys the LaunchedEffect: turning it off cancels the monitor, turning it on starts a
        // fresh one with the existing statistics kept.
        Button(
            onClick = { isMonitoring.value = !isMonitoring.value },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPermission.value,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isMonitoring.value) EmergencyDistressRed else FieldMedicGreen
            )
        ) {
            // Label and colour follow the flag: red STOP while measuring, green START when halted.
            Text(
                text = if (isMonitoring.value) "STOP" else "START",
                color = TacticalObsidian,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
