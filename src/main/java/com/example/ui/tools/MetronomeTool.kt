/*
 * Runs a metronome whose beat loop is a coroutine keyed on the play state. Each pass advances
 * currentBeat within the bar, plays an accented or a plain tone, and waits one beat. The pendulum,
 * the beat lights and the tone choice all derive from currentBeat, so resetting it to -1 on stop
 * or on a new time signature makes the next tick the bar's first. Tempo comes from the ±1 buttons,
 * the slider or tap tempo, all kept within 30–250 BPM. The tone generator is created once and
 * handed to MetronomeToneDisposable, which the DisposableEffect disposes when the screen leaves
 * composition.
 */
package com.example.ui.tools

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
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
import com.example.ui.theme.TacticalSurfaceVariant
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * These bounds are shared by the buttons, the slider and tap tempo. At 30 BPM a beat lasts 2000
 * ms; at 250 BPM it lasts 240 ms.
 */
private const val MIN_BPM = 30
private const val MAX_BPM = 250

/**
 * The first value is the number of beats per bar, where the beat loop wraps; 6/8 is counted as six
 * beats.
 */
private val timeSignatures = listOf(
    TimeSignature(2, "2/4"),
    TimeSignature(3, "3/4"),
    TimeSignature(4, "4/4"),
    TimeSignature(6, "6/8")
)

/**
 * Metronome: ticks at the set BPM with an accented first beat of each bar, ±1 BPM and a slider,
 * tap tempo, a choice of time signature, a swinging pendulum and beat lights.
 */
@Composable
fun MetronomeTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // Starts at 120 BPM, which is a 500 ms beat.
    var bpm by remember { mutableIntStateOf(120) }
    var isPlaying by remember { mutableStateOf(false) }
    // 4/4 is selected at first.
    var signature by remember { mutableStateOf(timeSignatures[2]) }
    // -1 while stopped, so the next tick is the bar's first beat.
    var currentBeat by remember { mutableIntStateOf(-1) }
    // Timestamps of recent taps, oldest first, at most five. It is a plain list rather than state,
    // so changing it recomposes nothing.
    val tapTimes = remember { mutableListOf<Long>() }

    // A device without a usable audio path gives null; the beat lights still run.
    val toneGenerator = remember {
        try {
            // Volume 90 on ToneGenerator's 0–100 scale, played on the music stream.
            ToneGenerator(AudioManager.STREAM_MUSIC, 90)
        } catch (e: Exception) {
            null
        }
    }
    // Keyed on Unit, so the effect starts once and is disposed only when the metronome leaves
    // composition.
    DisposableEffect(Unit) { MetronomeToneDisposable(toneGenerator) }

    // bpm and signature are read through their states on every beat, so changing them while
    // playing takes effect from the next beat without restarting the bar.
    LaunchedEffect(isPlaying) {
        // Setting isPlaying to false restarts this effect with the new key. That cancels the
        // running loop during its delay, so no tone follows a stop.
        while (isPlaying) {
            // From -1 this gives 0; in 3/4 it then runs 0, 1, 2, 0.
            val beat = (currentBeat + 1) % signature.beats
            currentBeat = beat
            // Beat 0 gets the longer 80 ms acknowledge tone as the accent, and the other beats a
            // 50 ms beep. With no generator, both calls are skipped.
            if (beat == 0) {
                toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 80)
            } else {
                toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 50)
            }
            // Integer division: 120 BPM waits 500 ms and 140 BPM waits 428 ms.
            delay(60_000L / bpm)
        }
    }

    // The arm swings to one side on even beats and back on odd ones, over one beat.
    val swing by animateFloatAsState(
        targetValue = if (!isPlaying) 0f else if (currentBeat % 2 == 0) -30f else 30f,
        animationSpec = tween(durationMillis = (60_000 / bpm)),
        label = "pendulum"
    )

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
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsMetronomeToolKt.backIcon)
            Spacer(modifier = Modifier.width(4.dp))
            Column {
                Text(
                    text = "METRONOME",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = "ACOUSTIC PENDULUM TEMPO",
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The swing animation lasts one beat, 500 ms at 120 BPM. Stopping animates the arm back to
        // 0 over the same time.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
        ) {
            // The pivot sits 8 dp below the top and the rod leaves 24 dp under it. At rest the 12
            // dp bob therefore ends at 8 + 136 + 12 = 156 of the 160 dp height.
            val pivot = Offset(size.width / 2, 8.dp.toPx())
            // Clamped so a Canvas shorter than 24 dp draws a zero-length rod rather than one
            // pointing up.
            val length = (size.height - 24.dp.toPx()).coerceAtLeast(0f)
            // swing is in degrees from straight down: -30 puts the bob left of the pivot and 30 to
            // the right. In 3/4, beats 2 and 0 are both even, so the arm keeps its side across the
            // bar line.
            val a = Math.toRadians(swing.toDouble())
            // sin gives the sideways offset and cos the drop. At 30°, a 136 dp rod puts the bob 68
            // dp across and about 118 dp down.
            val bob = Offset(pivot.x + length * sin(a).toFloat(), pivot.y + length * cos(a).toFloat())
            drawLine(TacticalBorder, pivot, bob, strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
            // The bob turns amber on the accented beat, matching the first beat light.
            drawCircle(if (currentBeat == 0) SurvivalAmber else TacticalCyan, radius = 12.dp.toPx(), center = bob)
            drawCircle(Color.LightGray, radius = 5.dp.toPx(), center = pivot)
        }

        // One light per beat of the bar; the first, accented beat lights amber.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Redrawn with the new count when the signature changes, since signature is state.
            repeat(signature.beats) { i ->
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // While stopped, currentBeat is -1, so every light is dim.
                                i != currentBeat -> TacticalSurfaceVariant
                                i == 0 -> SurvivalAmber
                                else -> TacticalCyan
                            }
                        )
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = TacticalSurface),
            border = BorderStroke(1.dp, TacticalBorder)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each button steps by one and clamps the result, so 30 − 1 stays 30.
                    IconButton(
                        onClick = { bpm = (bpm - 1).coerceIn(MIN_BPM, MAX_BPM) },
                        content = ComposableSingletonsMetronomeToolKt.decreaseBpmIcon
                    )
                    Text(
                        text = "$bpm",
                        color = Color.White,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                    IconButton(
                        onClick = { bpm = (bpm + 1).coerceIn(MIN_BPM, MAX_BPM) },
                        content = ComposableSingletonsMetronomeToolKt.increaseBpmIcon
                    )
                }
                Text(text = "BPM", color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                // The slider's range equals the BPM bounds, so rounding its value alone keeps bpm
                // in range.
                Slider(
                    value = bpm.toFloat(),
                    onValueChange = { bpm = it.roundToInt() },
                    valueRange = MIN_BPM.toFloat()..MAX_BPM.toFloat(),
                    colors = SliderDefaults.colors(thumbColor = SurvivalAmber, activeTrackColor = SurvivalAmber)
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // signature always holds one of these list entries, so exactly one chip shows as
            // selected.
            timeSignatures.forEach { sig ->
                FilterChip(
                    selected = signature == sig,
                    onClick = {
                        signature = sig
                        // The new bar starts on its accented beat.
                        currentBeat = -1
                    },
                    label = { Text(sig.label, fontSize = 12.sp, fontFamily = FontFamily.Monospace) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = TacticalSurface,
                        labelColor = Color.LightGray,
                        selectedContainerColor = SurvivalAmber.copy(alpha = 0.25f),
                        selectedLabelColor = SurvivalAmber
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = signature == sig,
                        borderColor = TacticalBorder,
                        selectedBorderColor = SurvivalAmber
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Tap tempo: the BPM follows the mean gap of the last taps; a pause over 2 s starts afresh.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, SurvivalAmber, RoundedCornerShape(10.dp))
                .background(TacticalSurface)
                .clickable {
                    // uptimeMillis is monotonic, so the gap between two taps cannot come out
                    // negative.
                    val now = SystemClock.uptimeMillis()
                    // A tap more than 2000 ms after the previous one discards the old run. This
                    // tap then starts a new run, and bpm stays as it was until the next tap.
                    if (tapTimes.isNotEmpty() && now - tapTimes.last() > 2000L) tapTimes.clear()
                    tapTimes.add(now)
                    // Keeping five taps averages over at most four gaps, so the tempo follows the
                    // most recent tapping.
                    if (tapTimes.size > 5) tapTimes.removeAt(0)
                    if (tapTimes.size >= 2) {
                        // Taps at 0, 500, 1000 and 1500 ms give 1500 / 3 = 500 ms, which is 120
                        // BPM. The span from first to last divided by the gap count equals the
                        // mean of all gaps.
                        val meanGap = (tapTimes.last() - tapTimes.first()).toFloat() / (tapTimes.size - 1)
                        // A 200 ms gap gives 300 BPM, which is clamped to 250. Two taps in the
                        // same millisecond give a zero gap, so the division yields infinity;
                        // roundToInt turns that into Int.MAX_VALUE and the clamp into 250.
                        bpm = (60_000f / meanGap).roundToInt().coerceIn(MIN_BPM, MAX_BPM)
                    }
                },
            contentAlignment = Alignment.Center,
            content = ComposableSingletonsMetronomeToolKt.tapTempoContent
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Stopping resets currentBeat, so the lights go dark and the next start opens on the
        // accented beat. Starting changes the effect's key, which launches the loop.
        Button(
            onClick = {
                isPlaying = !isPlaying
                if (!isPlaying) currentBeat = -1
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isPlaying) EmergencyDistressRed else FieldMedicGreen,
                contentColor = TacticalObsidian
            )
        ) {
            Text(
                text = if (isPlaying) "STOP" else "START",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
