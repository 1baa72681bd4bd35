package com.example.ui.tools

import android.media.ToneGenerator
import android.os.Vibrator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalObsidian
import java.text.SimpleDateFormat

@Composable
fun BoxScope.MinusCountContent(
    count: MutableLongState,
    countText: MutableIntState
) {
    // Row for Minus button
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Red only while count is above zero; zero or negative turns the icon gray.
            Icon(
                imageVector = Icons.Default.Remove,
                contentDescription = "Minus",
                modifier = Modifier.size(20.dp),
                tint = if (count.longValue > 0L) EmergencyDistressRed else Color.Gray
            )
            Spacer(Modifier.width(4.dp))
            // The digits come from countText, while the colour follows count, so the two can
            // differ.
            Text(
                text = countText.intValue.toString(),
                color = if (count.longValue > 0L) Color.White else Color.Gray,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
}

private fun applyCountFromState(
    list: SnapshotStateList<CountLog>,
    format: SimpleDateFormat,
    count: MutableLongState,
    vibrator: Vibrator?,
    generator: ToneGenerator?,
    target: MutableState<Long?>,
    flag: MutableState<Boolean>,
    countValue: MutableIntState
) {
    // The int is read from the state at call time, so later changes to countValue do not affect
    // this call.
    applyCountChange(list, format, count, vibrator, generator, target, flag, countValue.intValue)
}

@Composable
fun BoxScope.PlusCountContent(
    countText: MutableIntState
) {
        // Row for Plus button
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Plus",
                modifier = Modifier.size(24.dp),
                tint = TacticalObsidian
            )
            Spacer(Modifier.width(6.dp))
            // One line with no wrapping, so a number too wide for the button ends in an ellipsis.
            Text(
                text = countText.intValue.toString(),
                color = TacticalObsidian,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                )
            }
}

/**
 * This only sets the flag; nothing here sets it back to false.
 */
private fun openTargetDialog(flag: MutableState<Boolean>) {
    flag.value = true
}

@Composable
fun RowScope.TargetButtonContent(
    target: MutableState<Long?>
) {
            // The text beside the icon carries the meaning, so the icon has no description.
            Icon(
                imageVector = Icons.Default.Flag,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = SurvivalAmber
            )
            Spacer(Modifier.width(4.dp))
            // A null target shows "SET TARGET"; a target of 50 shows "TARGET: 50".
            Text(
                text = if (target.value == null) "SET TARGET" else "TARGET: ${target.value}",
                color = SurvivalAmber,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1
            )
}

/**
 * Clearing the snapshot list updates every reader of it, including the count in the clear label.
 */
private fun clearLogs(list: SnapshotStateList<CountLog>) {
    list.clear()
}

@Composable
fun RowScope.ClearLogsButtonContent(
    list: SnapshotStateList<CountLog>
) {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Gray
        )
        Spacer(Modifier.width(4.dp))
        // Reading list.size makes the label follow the list, so three logs show "CLEAR LOGS (3)".
        Text(
            text = "CLEAR LOGS (${list.size})",
            color = Color.Gray,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1
        )
}
