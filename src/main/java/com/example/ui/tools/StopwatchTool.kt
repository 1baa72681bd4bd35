/*
 * Implements a stopwatch: StopwatchTool keeps the banked time, the live elapsed time and a
 * newest-first lap list as remembered state, and a frame-driven effect advances the elapsed time
 * only while running. Pause banks the elapsed time, resume starts a fresh frame baseline on top of
 * it, and reset clears everything once paused. formatTime splits millisecond counts for the main
 * display, the lap list and the clipboard text, and StopwatchButton gives the two control buttons
 * a shared shape.
 */
package com.example.ui.tools

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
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

/**
 * Splits a duration into "HH:", "MM:SS" and ".mmm". The minutes are not wrapped into hours, so a
 * lap, which shows only the last two parts, reads 65:00.000 at 1 h 05 min; the main display wraps
 * them itself.
 */
internal fun formatTime(ms: Long): Triple<String, String, String> {
    // Integer division truncates, so 3 723 456 ms gives 1 hour, 62 minutes, 3 seconds and 456 ms.
    val hours = ms / 3_600_000L
    val minutes = ms / 60_000L
    // Evaluated left to right as (ms / 1000) % 60, so seconds stay within 0 to 59.
    val seconds = ms / 1000L % 60
    // %02d pads but never truncates, so 100 hours or more widens the hours field.
    return Triple("%02d:".format(hours), "%02d:%02d".format(minutes, seconds), ".%03d".format(ms % 1000L))
}

/**
 * Millisecond stopwatch: start, pause and resume, lap splits (fastest green, slowest red), reset
 * and copying the laps to the clipboard.
 */
@Composable
fun StopwatchTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val clipboard = LocalClipboardManager.current

    // Starts stopped at zero; the effect below counts only while this is true.
    var isRunning by remember { mutableStateOf(false) }
    // Time banked by earlier runs; a pause folds the current run into it.
    var accumulatedMs by remember { mutableLongStateOf(0L) }
    // The single value that the display, the lap button and the pause handler all read, so they
    // agree.
    var elapsedMs by remember { mutableLongStateOf(0L) }
    // Newest lap first.
    val laps = remember { mutableStateListOf<LapRecord>() }

    // Times the run on frame timestamps, so the shown value and what pause or lap records are the
    // same number. A pause lands before the frame that cancels this loop, hence the check inside.
    LaunchedEffect(isRunning) {
        if (isRunning) {
            // The first frame after starting is the baseline, so nothing before it is counted.
            val startedAt = withFrameMillis { it }
            while (true) {
                // Each frame sets elapsed to the banked time plus time since the baseline; for
                // example 5 000 ms banked and a frame 1 250 ms after the baseline gives 6 250.
                withFrameMillis { frame -> if (isRunning) elapsedMs = accumulatedMs + (frame - startedAt) }
            }
        }
    }

    // Both are null when there are no laps and equal when there is one; they are passed to every
    // lap item.
    val fastest = laps.minOfOrNull { it.lapDeltaMs }
    val slowest = laps.maxOfOrNull { it.lapDeltaMs }
    // Hours and milliseconds come from the full time, while minutes and seconds come from the next
    // line's remainder.
    val (hh, _, millis) = formatTime(elapsedMs)
    // Taking the remainder of 3 600 000 first wraps minutes at 60, which formatTime alone does
    // not, so 3 723 456 ms shows 01:02:03.456.
    val mmss = formatTime(elapsedMs % 3_600_000L).second

    // Not vertically scrollable, so the weighted LazyColumn at the bottom gets a bounded height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = StopwatchToolComposables.arrowBackIcon)
                Spacer(modifier = Modifier.width(4.dp))
                Column {
                    Text(
                        text = "STOPWATCH",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "MILLISECOND SPLIT CHRONOGRAPH",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            // Copies the laps oldest first, one per line, as the lap cards show them.
            IconButton(
                onClick = {
                    clipboard.setText(AnnotatedString(laps.reversed().joinToString("\n") { lap ->
                        val (_, ls, lh) = formatTime(lap.lapDeltaMs)
                        // Each line is #index, + the lap time, then the split; for example lap 2
                        // split at 25 000 after a split at 10 000 reads #2 +00:15.000 00:25.000.
                        val (_, ts, th) = formatTime(lap.splitTimeMs)
                        "#${lap.lapIndex} +$ls$lh $ts$th"
                    }))
                },
                enabled = laps.isNotEmpty(),
                content = StopwatchToolComposables.copyLapsIcon
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The border turns cyan while running.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = TacticalSurface),
            border = BorderStroke(1.dp, if (isRunning) TacticalCyan else TacticalBorder)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Bottom
            ) {
                // The main time in large white type; the milliseconds follow in smaller cyan type
                // aligned to the bottom.
                Text(
                    text = hh + mmss,
                    color = Color.White,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = millis,
                    color = TacticalCyan,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // LAP while running; RESET once paused.
            if (isRunning) {
                StopwatchButton("LAP", TacticalSurfaceVariant, Color.White, Modifier.weight(1f)) {
                    // The newest lap's split is the previous mark; with no laps it is 0, so the
                    // first lap's time equals its split.
                    val lastSplit = laps.firstOrNull()?.splitTimeMs ?: 0L
                    // Numbered one past the count and inserted at the front to keep newest first;
                    // splits at 10 000 and 25 000 give lap 2 a time of 15 000.
                    laps.add(0, LapRecord(laps.size + 1, elapsedMs, elapsedMs - lastSplit))
                }
            } else {
                // Shown only while paused and disabled at zero. It clears the banked time too, so
                // the next start counts from zero.
                StopwatchButton("RESET", TacticalSurfaceVariant, Color.White, Modifier.weight(1f), enabled = elapsedMs > 0L) {
                    accumulatedMs = 0L
                    elapsedMs = 0L
                    laps.clear()
                }
            }
            // Reads RESUME instead of START whenever time is already banked.
            StopwatchButton(
                text = when {
                    isRunning -> "PAUSE"
                    elapsedMs > 0L -> "RESUME"
                    else -> "START"
                },
                container = if (isRunning) EmergencyDistressRed else FieldMedicGreen,
                content = TacticalObsidian,
                modifier = Modifier.weight(1f)
            ) {
                // Banks the last shown time before stopping, so resuming continues from exactly
                // what was on screen; the effect then restarts and takes a new frame baseline.
                if (isRunning) accumulatedMs = elapsedMs
                isRunning = !isRunning
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "LAPS (${laps.size})",
            color = SurvivalAmber,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.fillMaxWidth()
        )
        // weight(1f) gives the list the height left below the controls.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Items are keyed by each lap's lapIndex, which stays unique because laps are numbered
            // by count and only ever cleared all at once.
            items(
                laps.size,
                key = LapItemKey({ _, lap -> lap.lapIndex }, laps),
                contentType = LapItemContentType(laps)
            ) { i -> LapItemContent(laps, i, fastest, slowest) }
        }
    }
}

/**
 * A fixed 56 dp height with 10 dp rounded corners and the caller's colours; enabled defaults to
 * true.
 */
@Composable
private fun StopwatchButton(
    text: String,
    container: Color,
    content: Color,
    modifier: Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(56.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content)
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
