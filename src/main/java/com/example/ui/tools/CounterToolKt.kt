package com.example.ui.tools

import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalSurfaceVariant

import java.text.SimpleDateFormat
import java.util.Date

private fun currentCount(state: MutableLongState) = state.longValue
private fun currentIntervalIndex(state: MutableIntState) = state.intValue
private fun currentTarget(state: MutableState<Long?>) = state.value
private fun currentLogEnabled(state: MutableState<Boolean>) = state.value
private fun setLogEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isDialogOpen(state: MutableState<Boolean>) = state.value
private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isHapticsOn(state: MutableState<Boolean>) = state.value
private fun setHapticsOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isSoundOn(state: MutableState<Boolean>) = state.value
private fun setSoundOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Both toggles are read at call time, so a change takes effect on the next count change.
 */
private fun triggerFeedback(vibrator: Vibrator?, toneGen: ToneGenerator?, hapticsOn: MutableState<Boolean>, soundOn: MutableState<Boolean>, isIncrement: Boolean) {
    if (isHapticsOn(hapticsOn)) {
        // Vibration failures are swallowed so that feedback can never stop a count change from
        // being logged.
        try {
            // Below API 26 there is one fixed 30 ms pulse for both directions. From API 26 on,
            // increments vibrate for 30 ms and other changes for 50 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val duration = if (isIncrement) 30L else 50L
                vibrator?.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(30)
            }
        } catch (e: Exception) {
            // ignore
        }
    }
    if (isSoundOn(soundOn)) {
        // With a null tone generator the sound step is skipped silently. Each tone lasts 25 ms.
        toneGen?.let {
            try {
                // Tone 28 for an increment, tone 25 otherwise
                it.startTone(if (isIncrement) 28 else 25, 25)
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}

private fun applyCountChange(
    logs: SnapshotStateList<CountLogEntry>,
    formatter: SimpleDateFormat,
    count: MutableLongState,
    vibrator: Vibrator?,
    toneGen: ToneGenerator?,
    hapticsOn: MutableState<Boolean>,
    soundOn: MutableState<Boolean>,
    amount: Long
) {
    // The count never drops below zero; the logged delta is the change actually applied
    val newCount = (currentCount(count) + amount).coerceAtLeast(0L)
    // The delta is taken before the store, so it records the change actually applied after
    // clamping. For example, count 3 with amount -5 gives newCount 0 and delta -3.
    val delta = newCount - currentCount(count)
    setCount(count, newCount)
    // The direction comes from the requested amount, not the applied delta. A decrement clamped at
    // zero still gives decrement feedback, and an amount of 0 counts as not an increment.
    triggerFeedback(vibrator, toneGen, hapticsOn, soundOn, amount > 0L)
    
    val timestamp = formatter.format(Date())
    // The newest entry goes at index 0. It holds the count after the store, and an entry is added
    // even when the delta is 0.
    logs.add(0, CountLogEntry(timestamp, currentCount(count), delta))
}

private fun toggleHaptics(hapticsOn: MutableState<Boolean>) {
    // Each call flips the stored value, so two quick calls restore the original setting.
    setHapticsOn(hapticsOn, !isHapticsOn(hapticsOn))
}

private fun toggleSound(soundOn: MutableState<Boolean>) {
    setSoundOn(soundOn, !isSoundOn(soundOn))
}

private fun openDialog(dialogOpen: MutableState<Boolean>) {
    setDialogOpen(dialogOpen, true)
}

@Composable
private fun ColumnScope.ProgressCard(progress: State<Float>, isCompleted: Boolean, target: Long, progressVal: Float) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (isCompleted) "🎯 TARGET REACHED!" else "TARGET: $target",
                color = if (isCompleted) FieldMedicGreen else SurvivalAmber,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = "${(progressVal * 100f).toInt()}%",
                color = Color.LightGray,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        LinearProgressIndicator(
            progress = { currentProgress(progress) },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp)),
            color = if (isCompleted) FieldMedicGreen else SurvivalAmber,
            trackColor = TacticalSurfaceVariant
        )
    }
}

@Composable
private fun HapticsIcon(hapticsOn: MutableState<Boolean>) {
    Icon(
        imageVector = if (isHapticsOn(hapticsOn)) Icons.Default.Vibration else Icons.Default.Smartphone,
        contentDescription = "Haptics",
        tint = if (isHapticsOn(hapticsOn)) SurvivalAmber else Color.Gray
    )
}

@Composable
private fun SoundIcon(soundOn: MutableState<Boolean>) {
    Icon(
        imageVector = if (isSoundOn(soundOn)) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
        contentDescription = "Sound",
        tint = if (isSoundOn(soundOn)) SurvivalAmber else Color.Gray
    )
}
