/*
 * Implements a tally-counter screen in Jetpack Compose, with smaller composables, draw routines
 * and state helpers around it. CounterTool remembers its own state: the count, the step, an
 * optional goal, the sound and haptic toggles, and a time log of up to 15 taps. Each of its button
 * presses runs through the local changeCount, which clamps the count at zero, logs the time and
 * plays a vibration and a tone. Tactile3DButton turns a pointer press into an immediate click plus
 * a short press-down animation. The remaining functions take state holders as parameters instead
 * of owning them. applyCountChange is their shared path: it clamps the count, records a
 * CountLogEntry and calls triggerFeedback, and the odometer card, dialog buttons and labels read
 * or write whatever MutableState objects the caller passes in.
 */
package com.example.ui.tools

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PhonelinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.style.TextAlign
import com.example.ui.theme.survivalAmber
import com.example.ui.theme.survivalAmberBright
import kotlin.ranges.coerceAtMost
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.style.TextOverflow
import com.example.ui.theme.EmergencyDistressRed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import com.example.ui.theme.tacticalBorder
import android.os.VibrationEffect
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.State
import com.example.ui.theme.TacticalSurfaceVariant
import java.util.Date
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.unit.Dp

/**
 * Builds the whole tally screen and keeps all of its state in remember, so values survive
 * recomposition but are lost when the composable leaves composition. onBack is invoked only by the
 * top-left arrow, and modifier is applied to the outer Column. Count changes go through the local
 * changeCount. Both dialogs are composed after the Column, based on their boolean flags, and the
 * tone generator is released when the screen is disposed.
 */
@Composable
fun CounterTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // Needed for the getSystemService lookups below; those lookups sit inside remember, so they
    // run only on the first composition.
    val context = LocalContext.current

    // Remembered so the service lookup happens once. The result is null when the service is
    // missing or not of the expected type, and every vibrate call in this function is guarded
    // against that null.
    val vibrator = remember {
        // From API 31 (S) the vibrator is reached through VibratorManager; older releases use the
        // single-vibrator system service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    // ToneGenerator can throw when the audio system cannot create it. Catching here leaves toneGen
    // null, and each tone call in this function checks for null, so the screen still works, only
    // silently.
    val toneGen = remember {
        try {
            // Plays on the system stream at volume 70, within the 0 to 100 range the constructor
            // takes.
            ToneGenerator(AudioManager.STREAM_SYSTEM, 70)
        } catch (e: Exception) {
            null
        }
    }

    // Keyed on Unit, so it runs once per entry into composition, and onDispose frees the generator
    // when the screen leaves. Because toneGen is remembered, the instance created above is the one
    // released.
    DisposableEffect(Unit) {
        onDispose { toneGen?.release() }
    }

    // States
    var counterState = remember { mutableLongStateOf(0L) }
    // Step size used by both buttons; within this function only the chip values 1, 5, 10, 50 and
    // 100 are written to it.
    var multiplierState = remember { mutableIntStateOf(1) }
    // Null means no goal: the progress card is hidden and the goal button offers to set one. The
    // target dialog stores only values above zero.
    var targetState = remember { mutableStateOf<Long?>(null) }
    // Each dialog is composed only while its flag is true, and its buttons and dismiss request set
    // the flag back to false.
    var showTargetDialog = remember { mutableStateOf(false) }
    var showResetDialog = remember { mutableStateOf(false) }

    // Both feedback toggles start on. changeCount and the reset confirmation read them at the
    // moment of the action, so flipping a toggle affects the next press only.
    var soundEnabled = remember { mutableStateOf(true) }
    var hapticEnabled = remember { mutableStateOf(true) }

    // Recent tap log (last N entries)
    var recentTaps = remember { mutableStateListOf<String>() }
    // Formats each log entry as 24-hour clock time in the device locale; one remembered formatter
    // serves every tap.
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }

    // 3D tactile lever press depths
    val leverAnim = remember { Animatable(0f) }

    // Trigger piston press state animation
    val count = counterState.value
    // Restarts whenever count differs from the value in the previous composition. It snaps to 1
    // and eases back to 0 over 150 ms, which the readout's scale turns into a shrink from 1.08x to
    // 1.0x. A press that leaves the count unchanged, such as a decrement at zero, does not change
    // the key, so no pulse plays.
    LaunchedEffect(count) {
        // Skipping at zero keeps the readout still on first display, after a reset, and after a
        // decrement down to 0.
        if (counterState.longValue > 0) {
            leverAnim.snapTo(1f)
            // animateTo suspends. If the count changes before it finishes, this effect is
            // cancelled and the next run snaps back to 1.
            leverAnim.animateTo(0f, tween(durationMillis = 150, easing = FastOutSlowInEasing))
        }
    }

    // Defined tactile sub-functions inside compose context where they have Vibrator/Tone access
    fun changeCount(amount: Int) {
        // Clamps at zero: with a count of 3 and a step of 5, a decrement gives 0 rather than -2.
        // The new value is written first, so the next composition sees it as the LaunchedEffect
        // key.
        counterState.longValue = (counterState.longValue + amount).coerceAtLeast(0L)
        val now = System.currentTimeMillis()
        // Only the time of the tap is logged, not the amount or the resulting count.
        val entry = timeFormat.format(java.util.Date(now))
        // The newest entry goes to index 0, so the log and its LazyColumn read newest first.
        recentTaps.add(0, entry)
        // Caps the log at 15. After the 16th insert, index 15 holds the oldest entry and is
        // dropped. An entry is added on every call, even when clamping leaves the count unchanged.
        if (recentTaps.size > 15) {
            recentTaps.removeAt(15)
        }

        // Haptic response
        if (hapticEnabled.value) {
            // Copied to a local so the smart cast after the null check applies.
            val vib = vibrator
            if (vib != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A 25 ms one-shot at amplitude 85, within the 1 to 255 range createOneShot
                    // accepts.
                    vib.vibrate(android.os.VibrationEffect.createOneShot(25, 85))
                } else {
                    // Before API 26 only the duration overload exists, so no amplitude can be
                    // given.
                    @Suppress("DEPRECATION")
                    vib.vibrate(25)
                }
            }
        }

        // Audio response
        if (soundEnabled.value) {
            val gen = toneGen
            if (gen != null) {
                try {
                    // A 60 ms prompt tone. Exceptions from the generator are ignored, and the
                    // count has already changed by this point, so a sound failure does not affect
                    // it.
                    gen.startTone(ToneGenerator.TONE_PROP_PROMPT, 60)
                } catch (e: Exception) { }
            }
        }
    }

    // --- Main Survival Interface Screen ---
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp)
    ) {
        // Row 0: Tool Top Navigation & Settings
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left group of the header: the back button and the two-line title.
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Back",
                        tint = Color.White
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))
                Column {
                    Text(
                        text = "TALLY COUNTER",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "3D MECHANICAL EVENT LOGGER",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            Row {
                // Each toggle button flips its own flag and reads it for both icon and tint, so
                // the header redraws with the new state on the next recomposition.
                IconButton(onClick = { soundEnabled.value = !soundEnabled.value }) {
                    Icon(
                        imageVector = if (soundEnabled.value) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
                        contentDescription = "Sound",
                        tint = if (soundEnabled.value) SurvivalAmberBright else Color.Gray
                    )
                }
                IconButton(onClick = { hapticEnabled.value = !hapticEnabled.value }) {
                    Icon(
                        imageVector = if (hapticEnabled.value) Icons.Default.Vibration else Icons.Default.PhonelinkOff,
                        contentDescription = "Haptic",
                        tint = if (hapticEnabled.value) SurvivalAmberBright else Color.Gray
                    )
                }
                // Only opens the confirmation dialog; the count is reset by that dialog's confirm
                // button.
                IconButton(onClick = { showResetDialog.value = true }) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Reset Counter",
                        tint = Color(0xFFFF6644)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Row 1: Target Gauge / Goal Trajectory Progress
        val targetValue = targetState.value
        // The goal card takes space only while a target exists. Without it, the counter card below
        // takes the freed height through its weight.
        if (targetValue != null) {
            // Fraction of the goal reached, clamped to 0..1. With count 37 and target 150 it is
            // 0.2466, shown as 24%. With count 200 it is 1.33, clamped to 1 and shown as 100%.
            // coerceAtLeast(1) keeps the divisor at one or more.
            val progressTarget = (count.toFloat() / targetValue.coerceAtLeast(1)).coerceIn(0f, 1f)
            // Created only while a goal exists, so when a goal is first set the bar starts at the
            // current fraction. Later count changes animate between fractions.
            val animatedProgress by animateFloatAsState(
                targetValue = progressTarget,
                label = "progress"
            )
            // Compares the raw count rather than the clamped fraction, so reaching the target
            // exactly counts as success.
            val isSuccessState = count >= targetValue

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(4.dp, RoundedCornerShape(10.dp)),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, if (isSuccessState) FieldMedicGreen else TacticalBorder)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The title and the percentage colour switch together on isSuccessState.
                        Text(
                            text = if (isSuccessState) "🎯 OPERATIONAL GOAL ACCOMPLISHED" else "🎯 TARGET GOAL: $targetValue",
                            color = if (isSuccessState) FieldMedicGreen else Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                        // toInt truncates, so 0.999 shows 99% until the count reaches the target.
                        Text(
                            text = "${(progressTarget * 100).toInt()}%",
                            color = if (isSuccessState) FieldMedicGreen else SurvivalAmberBright,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Progress indicator using Box to draw lines
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFF0F0E0C))
                            .border(1.dp, TacticalBorder, RoundedCornerShape(5.dp))
                    ) {
                        // The fill width follows the animated fraction, while the colours switch
                        // at once on isSuccessState.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(animatedProgress)
                                .clip(RoundedCornerShape(5.dp))
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(
                                            if (isSuccessState) FieldMedicGreen.copy(alpha = 0.7f) else SurvivalAmber,
                                            if (isSuccessState) FieldMedicGreen else SurvivalAmberBright
                                        )
                                    )
                                )
                        )
                    }
                }
            }
            // This spacer belongs to the goal block, so it disappears together with it.
            Spacer(modifier = Modifier.height(10.dp))
        }

        // Row 2: 3D Mechanical Bump Highscore Core
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .shadow(12.dp, RoundedCornerShape(20.dp)),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A)),
            border = BorderStroke(1.5f.dp, Color(0xFF475569))
        ) {
            // The card is weighted to fill the leftover height, and this column centers its
            // content vertically inside that space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Tactical Header summary
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "MECHANICAL COUNT",
                        color = SurvivalAmberBright,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // Shows the current step. A chip click writes multiplierState, which updates
                    // this label and both button labels.
                    Text(
                        text = "STEP: +${multiplierState.intValue}",
                        color = Color.Gray,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // The readout below pads the count to at least six digits using Locale.US. For
                // example, 42 shows as 000042 with ASCII digits whatever the device locale, and
                // counts above 999999 print wider. Its scale follows leverAnim.
                Spacer(modifier = Modifier.height(16.dp))

                // Stylized LED mechanical counter
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF060606))
                        .border(3.dp, Color(0xFF1E1D1A), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Red LCD glows
                    Text(
                        text = String.format(Locale.US, "%06d", counterState.longValue),
                        fontSize = 84.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                        color = Color(0xFFFF2222),
                        modifier = Modifier.scale(1f + leverAnim.value * 0.08f),
                        style = androidx.compose.ui.text.TextStyle(
                            shadow = Shadow(offset = Offset(0f, 0f), blurRadius = 24f, color = Color(0xFFFF2222))
                        )
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Dial Multiplier picker chips
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Fixed step options. The chip equal to the current step is shown as selected, onClick
            // writes its value, and weight(1f) gives every chip the same width.
            listOf(1, 5, 10, 50, 100).forEach { mult ->
                val selected = multiplierState.intValue == mult
                // Border colours are given for both selection states, and the unselected
                // borderColor also switches on selected.
                FilterChip(
                    selected = selected,
                    onClick = { multiplierState.intValue = mult },
                    label = {
                        Text(
                            text = "+$mult",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Monospace
                        )
                    },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = TacticalSurface,
                        labelColor = Color.LightGray,
                        selectedContainerColor = SurvivalAmber.copy(alpha = 0.25f),
                        selectedLabelColor = SurvivalAmberBright
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = selected,
                        borderColor = if (selected) SurvivalAmber else TacticalBorder,
                        selectedBorderColor = SurvivalAmber
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Row 3: Action Controls
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Decrement Button
            Tactile3DButton(
                onClick = { changeCount(-multiplierState.intValue) },
                modifier = Modifier
                    .weight(1f)
                    .height(64.dp),
                enabled = count > 0,
                color = Color(0xFF1E293B),
                edgeColor = Color(0xFF334155),
                shadowColor = Color(0xFF0F172A)
            ) {
                // Greyed by the same count > 0 test that sets enabled, so the label matches the
                // button state. The button passes the negated step to changeCount, which clamps at
                // zero.
                Text(
                    text = "-${multiplierState.intValue}",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    color = if (counterState.longValue > 0) Color(0xFFFFAA33) else Color.Gray
                )
            }

            // Increment Button
            Tactile3DButton(
                onClick = { changeCount(multiplierState.intValue) },
                modifier = Modifier
                    .weight(1.5f)
                    .height(64.dp),
                enabled = true,
                color = SurvivalAmber,
                edgeColor = Color(0xFFFDE68A),
                shadowColor = Color(0xFFB45309)
            ) {
                // The increment button is always enabled and wider than the decrement one (weight
                // 1.5 against 1).
                Text(
                    text = "+${multiplierState.intValue}",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    color = Color(0xFF080807)
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Row 4: Logic and Configs
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clicking only opens the dialog. The label reads targetState, so it changes once a
            // goal is confirmed or cleared.
            TextButton(onClick = { showTargetDialog.value = true }) {
                val tVal = targetState.value
                Text(
                    text = if (tVal != null) "[ GOAL: $tVal ] (CHANGE)" else "[ SET OPERATIONAL GOAL ]",
                    color = SurvivalAmberBright,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }

            // Shown only while the log has entries. Clearing empties recentTaps and leaves the
            // count and the goal untouched.
            if (recentTaps.isNotEmpty()) {
                TextButton(onClick = { recentTaps.clear() }) {
                    Text(
                        text = "[ CLEAR LOG (${recentTaps.size}) ]",
                        color = Color.LightGray,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        // Row 5: Scrolling Tap log
        if (recentTaps.isNotEmpty()) {
            // heightIn caps the log card at 110 dp; with more rows, the LazyColumn scrolls inside
            // it.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 110.dp),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                LazyColumn(
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Items are list positions, not keys. After a new tap at index 0 every row's
                    // position shifts, and each row reads the entry now at its index.
                    items(recentTaps.indices.toList()) { idx ->
                        val tapTime = recentTaps[idx]
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Every row carries the same label; only the time on the right
                            // differs.
                            Text(
                                text = "Logged Tap Parameter",
                                color = Color.LightGray,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace
                            )
                            Text(
                                text = tapTime,
                                color = Color.Gray,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
            }
        }
    }

    // Confirmation Dialog Reset Dialog overlays
    if (showResetDialog.value) {
        // Confirming zeroes the count, empties the log and closes the dialog before the feedback
        // plays. Because the count becomes 0, the lever pulse effect skips its animation.
        AlertDialog(
            onDismissRequest = { showResetDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    counterState.longValue = 0L
                    recentTaps.clear()
                    showResetDialog.value = false
                    
                    if (hapticEnabled.value) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // Waveform timings alternate off and on, starting with a wait: 30 ms
                            // off, 60 ms on, 30 ms off. A repeat index of -1 plays the pattern
                            // once.
                            vibrator?.vibrate(android.os.VibrationEffect.createWaveform(longArrayOf(30, 60, 30), -1))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator?.vibrate(longArrayOf(30, 60, 30), -1)
                        }
                    }
                    if (soundEnabled.value) {
                        try {
                            // An 80 ms negative-acknowledge tone marks the reset, distinct from
                            // the prompt tone used for taps.
                            toneGen?.startTone(ToneGenerator.TONE_PROP_NACK, 80)
                        } catch (e: Exception) {}
                    }
                }) {
                    Text("RESET", color = Color(0xFFFF5544), fontWeight = FontWeight.Black)
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog.value = false }) {
                    Text("CANCEL", color = Color.LightGray)
                }
            },
            title = { Text("CLEAR SESSION TALLY?", color = Color.White, fontFamily = FontFamily.Monospace) },
            text = { Text("This will clear current progress log (count: ${counterState.longValue})", color = Color.LightGray, fontFamily = FontFamily.Monospace) },
            containerColor = TacticalSurface
        )
    }

    // Target Goal Dialog overlays
    if (showTargetDialog.value) {
        // Remembered inside the if, so the draft is discarded when the dialog closes. Each opening
        // starts from the current goal, or from "100" when none is set.
        val targetInputState = remember { mutableStateOf((targetState.value?.toString() ?: "100")) }
        AlertDialog(
            onDismissRequest = { showTargetDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val num = targetInputState.value.trim().toLongOrNull()
                    if (num != null && num > 0) {
                        // Whitespace is trimmed before parsing: " 250 " stores 250. Inputs such as
                        // "0", "-3", "abc" or an empty field go to the else branch and clear the
                        // goal.
                        targetState.value = num
                    } else {
                        targetState.value = null
                    }
                    showTargetDialog.value = false
                }) {
                    Text("CONFIRM", color = SurvivalAmber, fontWeight = FontWeight.ExtraBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { 
                    targetState.value = null
                    showTargetDialog.value = false 
                }) {
                    // This dismiss slot clears the goal rather than cancelling. Only
                    // onDismissRequest, such as tapping outside, closes the dialog without
                    // changing the goal.
                    Text("CLEAR", color = Color(0xFFFF5544), fontWeight = FontWeight.ExtraBold)
                }
            },
            title = { Text("OPERATIONS THRESHOLD", color = Color.White, fontFamily = FontFamily.Monospace) },
            text = {
                Column {
                    Text("Define your quota value (e.g. blood oxygen targets):", color = Color.LightGray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Spacer(modifier = Modifier.height(8.dp))
                    // The field accepts any text; checking happens only when CONFIRM is pressed.
                    OutlinedTextField(
                        value = targetInputState.value,
                        onValueChange = { targetInputState.value = it },
                        label = { Text("DESIRED TOTAL", fontSize = 10.sp, fontFamily = FontFamily.Monospace) },
                        singleLine = true,
                        textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontFamily = FontFamily.Monospace),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            containerColor = TacticalSurface
        )
    }
}

/**
 * A raised button drawn as a shadowed base with an inner face that slides down while pressed. It
 * calls onClick on the press event itself, not on release, so the action runs as soon as a finger
 * touches down. While enabled is false it ignores pointer input and uses fixed dark colours
 * instead of the given ones.
 */
@Composable
fun Tactile3DButton(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    color: Color,
    edgeColor: Color,
    shadowColor: Color,
    content: @Composable BoxScope.() -> Unit
) {
    // Local to each button instance. The pointer loop sets it, and animateDpAsState turns it into
    // the face offset.
    var isPressed by remember { mutableStateOf(false) }
    
    // Animate a vertical press translation (0.dp -> 6.dp)
    val animOffset by animateDpAsState(
        targetValue = if (isPressed) 6.dp else 0.dp,
        animationSpec = tween(durationMillis = 50),
        label = "tactile_offset"
    )

    // Modifier order matters here: shadow and clip come before the background, and the bottom
    // padding comes last. The inner face is therefore laid out 6 dp shorter than the base, and its
    // offset of up to 6 dp moves it into that strip.
    Box(
        modifier = modifier
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(14.dp),
                ambientColor = shadowColor,
                spotColor = shadowColor
            )
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) color else Color(0xFF1A1917))
            .border(
                width = 1.5f.dp,
                color = if (enabled) edgeColor else Color(0xFF222222),
                shape = RoundedCornerShape(14.dp)
            )
            .pointerInput(enabled) {
                // pointerInput is keyed on enabled, so toggling enabled cancels the running loop
                // and starts this block again. When disabled, the block returns at once and
                // consumes no events.
                if (enabled) {
                    awaitPointerEventScope {
                        // Loops until the coroutine is cancelled by a key change or by leaving
                        // composition.
                        while (true) {
                            val event = awaitPointerEvent()
                            when (event.type) {
                                PointerEventType.Press -> {
                                    isPressed = true
                                    // onClick runs for each Press event the loop receives, before
                                    // any release arrives.
                                    onClick()
                                }
                                // Exit also clears the pressed look when the pointer slides off
                                // the button before lifting.
                                PointerEventType.Release, PointerEventType.Exit -> {
                                    isPressed = false
                                }
                            }
                        }
                    }
                }
            }
            .padding(bottom = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // Inner button face translated down when clicked
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .offset(y = animOffset)
                .clip(RoundedCornerShape(14.dp))
                .border(
                    width = 1.dp,
                    color = if (enabled) edgeColor.copy(alpha = 0.4f) else Color(0xFF333333),
                    shape = RoundedCornerShape(14.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Content is laid out inside the face, so it moves down with the face while pressed.
            content()
        }
    }
}

// Odometer card of the counter tool: a boxed five-digit readout with a title and
// a hint line. Tapping anywhere on the card advances the counter.
@Composable
private fun ColumnScope.counterToolOdometerCard(
    vibrator: Vibrator?,
    toneGenerator: ToneGenerator,
    formatter: SimpleDateFormat,
    selectedMultiplier: androidx.compose.runtime.MutableIntState,
    historyRecords: androidx.compose.runtime.snapshots.SnapshotStateList<CountLogEntry>,
    count: androidx.compose.runtime.MutableLongState,
    hapticsOn: androidx.compose.runtime.MutableState<Boolean>,
    soundOn: androidx.compose.runtime.MutableState<Boolean>,
    needle: Animatable<Float, AnimationVector1D>
) {
    // Each click reads the step at click time and hands the caller's states to onOdometerTap,
    // which adds that step through applyCountChange. The Canvas and the text column share this
    // Box, so the digits draw over the gauge.
    Box(
        modifier = Modifier.fillMaxSize().clickable {
            onOdometerTap(
                selectedMultiplier,
                historyRecords,
                formatter,
                count,
                vibrator,
                toneGenerator,
                hapticsOn,
                soundOn
            )
        },
        contentAlignment = Alignment.Center
    ) {
        // The gauge reads needle.value while drawing, so animating the needle redraws the gauge
        // without recomposing the card.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawOdometerGauge(needle, this)
        }
        
        // Reading state values during composition subscribes this card, so every change to
        // count redraws the digits and their colours.
        val countValue = count.value
        
        // Emulate mechanical counter formatting as 5 digits (e.g. 00412)
        val formatted = countValue.coerceAtMost(99999L)
        // coerceAtMost caps the display at 99999, so a count of 123456 shows as 99999. This format
        // uses the default locale, so on locales with other numerals the characters may not be
        // ASCII digits.
        val digitString = String.format("%05d", formatted)
        
        // Title, digit cells and hint stacked in the center of the card
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "MECHANICAL TALLY ODOMETER",
                color = Color(0xFF94A3B8),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp
            )
            
            Spacer(modifier = Modifier.height(18.dp))
            
            // Render the actual number dial cells
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One fixed-size cell per character of digitString.
                digitString.forEach { char ->
                    Box(
                        modifier = Modifier
                            .width(42.dp)
                            .height(68.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0xFF000000),
                                        Color(0xFF1E293B),
                                        Color(0xFF0F172A),
                                        Color(0xFF1E293B),
                                        Color(0xFF000000)
                                    )
                                )
                            )
                            .border(1.dp, Color(0xFF334155), RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Non-zero digits light up only while the count is above zero. In 00412
                        // the leading zeros stay pale and 4, 1 and 2 are amber; the middle zero of
                        // 00402 also stays pale.
                        Text(
                            text = char.toString(),
                            color = if (count.value > 0 && char != '0') survivalAmberBright else Color(0xFFCBD5E1),
                            fontSize = 42.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(20.dp))
            // Reads the step on each composition, so choosing another step updates the advertised
            // amount.
            Text(
                text = "TAP CHASSIS TO ADVANCE (+${selectedMultiplier.intValue})",
                color = survivalAmber.copy(alpha = 0.85f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

/**
 * Label for a minus button: an icon plus the step value, both greyed when the count is zero. The
 * value is printed without a sign, since the Remove icon supplies it.
 */
@Composable
fun BoxScope.MinusCountContent(
    count: MutableLongState,
    step: MutableIntState
) {
    // Row for Minus button
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Remove,
                contentDescription = "Minus",
                modifier = Modifier.size(20.dp),
                tint = if (count.longValue > 0L) EmergencyDistressRed else Color.Gray
            )
            Spacer(Modifier.width(4.dp))
            // The digits come from step, while the colour follows count, so the two can
            // differ.
            Text(
                text = step.intValue.toString(),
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

/**
 * Reorders the arguments for applyCountChange and passes the step as a positive Long, so this call
 * adds the step.
 */
private fun applyCountFromState(
    list: SnapshotStateList<CountLogEntry>,
    format: SimpleDateFormat,
    count: MutableLongState,
    vibrator: Vibrator?,
    generator: ToneGenerator?,
    hapticsOn: MutableState<Boolean>,
    soundOn: MutableState<Boolean>,
    step: MutableIntState
) {
    // The int is read from the state at call time, so later changes to step do not affect
    // this call.
    applyCountChange(list, format, count, vibrator, generator, hapticsOn, soundOn, step.intValue.toLong())
}

/**
 * Label for a plus button: an Add icon and the step value, both in TacticalObsidian. It reads only
 * the step state, so it recomposes when the step changes.
 */
@Composable
fun BoxScope.PlusCountContent(
    step: MutableIntState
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
            Text(
                text = step.intValue.toString(),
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
 * Only sets the flag; whichever composable reads it shows the dialog on its next recomposition.
 */
private fun openTargetDialog(flag: MutableState<Boolean>) {
    flag.value = true
}

/**
 * Row content for the goal button: a flag icon plus "SET TARGET" or "TARGET: n", depending on
 * whether target is null.
 */
@Composable
fun RowScope.TargetButtonContent(
    target: MutableState<Long?>
) {
            Icon(
                imageVector = Icons.Default.Flag,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = SurvivalAmber
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = if (target.value == null) "SET TARGET" else "TARGET: ${target.value}",
                color = SurvivalAmber,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1
            )
}

/**
 * Empties the list in place, so every composable that read it recomposes with zero entries.
 */
private fun clearLogs(list: SnapshotStateList<CountLogEntry>) {
    list.clear()
}

/**
 * Row content for the clear button. The label reads list.size, so it tracks additions and
 * removals.
 */
@Composable
fun RowScope.ClearLogsButtonContent(
    list: SnapshotStateList<CountLogEntry>
) {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Gray
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "CLEAR LOGS (${list.size})",
            color = Color.Gray,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1
        )
}

/**
 * Lists stored tallies, one line of text per value.
 */
@Composable
fun ColumnScope.CounterHistory(history: SnapshotStateList<Long>) {
    // take(10) copies from the state list during composition, which subscribes this LazyColumn to
    // changes in history.
    LazyColumn(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        // Shows at most the first ten history entries
        itemsIndexed(history.take(10)) { _, item ->
            Text(
                text = "Recorded Tally: $item",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 2.dp)
            )
        }
    }
}

/**
 * Closes the reset dialog by clearing its flag.
 */
fun dismissResetDialog(isResetDialogShown: MutableState<Boolean>) {
    isResetDialogShown.value = false
}

/**
 * Count arrives as a plain value, so the text shows whatever the caller read during its
 * composition.
 */
@Composable
fun ResetWarningText(count: Long) {
    Text(
        text = "Are you sure you want to reset the tally counter to zero? Current count is $count.",
        color = Color.LightGray
    )
}

/**
 * Confirm action for a reset: it zeroes the count, clears the history and closes the dialog, and
 * only then plays the feedback. The state is already reset when the vibration and the tone start.
 */
@Composable
fun ResetButton(
    vibrator: Vibrator?,
    beepGenerator: ToneGenerator?,
    history: SnapshotStateList<Long>,
    count: MutableLongState,
    isResetDialogShown: androidx.compose.runtime.MutableState<Boolean>,
    isVibrationEnabled: androidx.compose.runtime.MutableState<Boolean>,
    isSoundEnabled: androidx.compose.runtime.MutableState<Boolean>
) {
    // Passing false as isIncrement makes triggerFeedback choose the 50 ms vibration on API 26+ and
    // the acknowledge tone.
    TextButton(onClick = {
        count.longValue = 0L
        history.clear()
        isResetDialogShown.value = false
        triggerFeedback(vibrator, beepGenerator, isVibrationEnabled, isSoundEnabled, false)
    }) {
        Text("Yes, Reset", color = Color(0xFFFF6B6B))
    }
}

/**
 * Closes the reset dialog without touching the count or the history.
 */
@Composable
fun CancelButton(isResetDialogShown: androidx.compose.runtime.MutableState<Boolean>) {
    TextButton(onClick = { isResetDialogShown.value = false }) {
        Text("Cancel", color = survivalAmber)
    }
}

fun dismissTargetDialog(isTargetDialogShown: MutableState<Boolean>) {
    isTargetDialogShown.value = false
}

/**
 * Input field for a target. The draft lives in the caller's state, so it survives this
 * composable's recompositions.
 */
@Composable
fun CounterTargetInput(tempTargetInput: androidx.compose.runtime.MutableState<String>) {
    Column {
        Text(text = "Enter target number of counts:", color = Color.LightGray, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(8.dp))
        // onValueChange keeps only digit characters: typing "1,2a3" leaves "123", and a pasted
        // "-5" becomes "5".
        OutlinedTextField(
            value = tempTargetInput.value,
            onValueChange = { inputValue ->
                tempTargetInput.value = inputValue.filter { char -> char.isDigit() }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = survivalAmber,
                unfocusedBorderColor = tacticalBorder
            )
        )
    }
}

/**
 * Stores the parsed draft as the target and closes the dialog. An empty draft, or a number beyond
 * the Long range, parses to null and clears the target. "0" is stored as 0, since no positive
 * check is made here.
 */
@Composable
fun ConfirmButton(
    tempTargetInput: androidx.compose.runtime.MutableState<String>,
    counterTarget: MutableState<Long?>,
    isTargetDialogShown: androidx.compose.runtime.MutableState<Boolean>
) {
    // The target is written before the dialog flag, so both changes land in the same click.
    TextButton(onClick = {
        counterTarget.value = tempTargetInput.value.toLongOrNull()
        isTargetDialogShown.value = false
    }) {
        Text("Confirm", color = survivalAmber)
    }
}

/**
 * Read wrappers. Each returns the state's current value, and a call made during composition
 * registers the read just as direct access would.
 */
private fun currentCount(state: MutableLongState) = state.longValue
private fun currentIntervalIndex(state: MutableIntState) = state.intValue
private fun currentTarget(state: MutableState<Long?>) = state.value
private fun currentLogEnabled(state: MutableState<Boolean>) = state.value
/**
 * Write wrappers; each assigns the given value with no checks.
 */
private fun setLogEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isDialogOpen(state: MutableState<Boolean>) = state.value
private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isHapticsOn(state: MutableState<Boolean>) = state.value
private fun setHapticsOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isSoundOn(state: MutableState<Boolean>) = state.value
private fun setSoundOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Writes the count unclamped; applyCountChange clamps before calling it.
 */
private fun setCount(state: MutableLongState, value: Long) { state.longValue = value }
/**
 * Used inside LinearProgressIndicator's progress lambda, so the read happens when the indicator
 * runs that lambda rather than in ProgressCard's composition.
 */
private fun currentProgress(state: State<Float>): Float = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Reads and writes an Int state; incrementCount and decrementCount take their step from it.
 */
private fun counterCount(state: MutableIntState): Int = state.intValue
private fun setCounterCount(state: MutableIntState, value: Int) { state.intValue = value }

// One tap on the odometer card: a change of one step, logged with its feedback.
private fun onOdometerTap(
    step: MutableIntState,
    logs: SnapshotStateList<CountLogEntry>,
    formatter: SimpleDateFormat,
    count: MutableLongState,
    vibrator: Vibrator?,
    toneGen: ToneGenerator?,
    hapticsOn: MutableState<Boolean>,
    soundOn: MutableState<Boolean>
) = applyCountChange(logs, formatter, count, vibrator, toneGen, hapticsOn, soundOn, step.intValue.toLong())

/**
 * Adapter that lets the odometer card's Canvas lambda call the DrawScope extension with an
 * explicit scope.
 */
private fun drawOdometerGauge(needle: Animatable<Float, AnimationVector1D>, scope: DrawScope) = scope.drawCounterGauge(needle)

/**
 * Feedback shared by count changes and resets. Each half runs only when its toggle is on, and
 * exceptions from either device are swallowed, leaving the state change made before it in place.
 */
private fun triggerFeedback(vibrator: Vibrator?, toneGen: ToneGenerator?, hapticsOn: MutableState<Boolean>, soundOn: MutableState<Boolean>, isIncrement: Boolean) {
    if (isHapticsOn(hapticsOn)) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An increment gets 30 ms and anything else (decrements and resets) 50 ms, both at
                // the device's default amplitude.
                val duration = if (isIncrement) 30L else 50L
                vibrator?.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                // Before API 26 the duration is 30 ms whatever isIncrement is.
                @Suppress("DEPRECATION")
                vibrator?.vibrate(30)
            }
        } catch (e: Exception) {
            // ignore
        }
    }
    if (isSoundOn(soundOn)) {
        // A null generator skips the sound without error.
        toneGen?.let {
            // Both tone choices play for 25 ms.
            try {
                // The second beep tone for an increment, the acknowledge tone otherwise
                it.startTone(if (isIncrement) ToneGenerator.TONE_PROP_BEEP2 else ToneGenerator.TONE_PROP_ACK, 25)
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}

/**
 * Shared count-change path: it clamps, computes the delta actually applied, writes the count,
 * plays feedback, then prepends a CountLogEntry of the time, the new count and the delta. For
 * example, count 3 with amount -5 gives newCount 0 and delta -3, logged as (time, 0, -3) with
 * decrement feedback.
 */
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
    // Computed before setCount; after that write, currentCount returns the new value and the
    // difference would be 0.
    val delta = newCount - currentCount(count)
    // The count is written before feedback and logging, so both see the new value.
    setCount(count, newCount)
    // Feedback follows the requested direction (amount), not the applied delta. A decrement at
    // zero still gets decrement feedback while logging a delta of 0.
    triggerFeedback(vibrator, toneGen, hapticsOn, soundOn, amount > 0L)
    
    // Date() is taken after the count write, so the timestamp marks when the change was applied.
    val timestamp = formatter.format(Date())
    // Prepended, so index 0 is the newest entry; this function does not trim the list.
    logs.add(0, CountLogEntry(timestamp, currentCount(count), delta))
}

private fun toggleHaptics(hapticsOn: MutableState<Boolean>) {
    // Flips the stored flag; composables that read it pick up the new value on their next
    // recomposition.
    setHapticsOn(hapticsOn, !isHapticsOn(hapticsOn))
}

private fun toggleSound(soundOn: MutableState<Boolean>) {
    setSoundOn(soundOn, !isSoundOn(soundOn))
}

private fun openDialog(dialogOpen: MutableState<Boolean>) {
    setDialogOpen(dialogOpen, true)
}

/**
 * Goal progress block. The title switches on isCompleted, the percentage comes from the raw
 * progressVal, and the bar reads the animated progress state. Because the caller supplies both
 * values, the label jumps to the new percentage while the bar catches up.
 */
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
            // toInt truncates, so 0.456 shows as 45%.
            Text(
                text = "${(progressVal * 100f).toInt()}%",
                color = Color.LightGray,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        // progress is passed as a lambda, so the indicator reads the animated value when it needs
        // it.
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

/**
 * Shows a vibration icon while haptics are on and a plain phone icon otherwise; the flag is read
 * for both the icon and the tint.
 */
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
    // Same pattern as the haptics icon: a speaker icon for the sound flag, amber when on and grey
    // when off.
    Icon(
        imageVector = if (isSoundOn(soundOn)) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
        contentDescription = "Sound",
        tint = if (isSoundOn(soundOn)) SurvivalAmber else Color.Gray
    )
}

/**
 * The delta is the current step widened to Long, so large steps are passed through without Int
 * overflow.
 */
internal fun incrementCount(
    step: MutableIntState,
    events: SnapshotStateList<CountLogEntry>,
    format: SimpleDateFormat,
    count: MutableLongState,
    vibrator: Vibrator?,
    toneGenerator: ToneGenerator?,
    hapticsOn: MutableState<Boolean>,
    soundOn: MutableState<Boolean>
) = applyCountChange(events, format, count, vibrator, toneGenerator, hapticsOn, soundOn, (counterCount(step).toLong()))

/**
 * The step is widened before it is negated, so Int.MIN_VALUE flips sign without wrapping.
 */
internal fun decrementCount(
    step: MutableIntState,
    events: SnapshotStateList<CountLogEntry>,
    format: SimpleDateFormat,
    count: MutableLongState,
    vibrator: Vibrator?,
    toneGenerator: ToneGenerator?,
    hapticsOn: MutableState<Boolean>,
    soundOn: MutableState<Boolean>
) = applyCountChange(events, format, count, vibrator, toneGenerator, hapticsOn, soundOn, (-counterCount(step).toLong()))

/**
 * Writes targetCount straight into the Int state, with no clamping and no feedback, unlike
 * applyCountChange.
 */
internal fun setCountTo(targetCount: Int, counter: MutableIntState) {
    setCounterCount(counter, targetCount)
}

@Composable
private fun PlusMinusLabel(value: Int) {
    // Prefixes the value with "±" on a single unwrapped line.
    Text(
        text = "±$value",
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        softWrap = false,
        maxLines = 1
    )
}

/**
 * Paints the odometer card's backdrop in draw order, each shape over the one before. The layers
 * are a small plate whose top edge moves down with the needle, a shadowed rounded panel, a
 * highlight line, a black five-cell window slightly above the middle, and a faint diagonal shine.
 * Only the plate depends on the needle; everything else depends on the canvas size.
 */
private fun DrawScope.drawCounterGauge(
    needle: Animatable<Float, *>
) {
    val width = size.width
    val height = size.height
    // A needle value of 0..1 maps to 0..12 dp; 0.5 gives 6 dp of downward shift.
    val needleGauge = needle.value * 12.dp.toPx()
    val counterWidth = 56.dp.toPx()
    val needleBaseHeight = 28.dp.toPx()
    // The plate shrinks as it moves down, so its bottom stays 38 dp from the top (10 + 28 dp). At
    // needle 1 it is 16 dp tall, and the 14 dp floor takes effect only once the needle passes
    // about 1.17.
    val dropHeight = (needleBaseHeight - needleGauge).coerceAtLeast(14.dp.toPx())
    // The plate's left edge sits at 72% of the width, and the plate is 56 dp wide. On a 300 dp
    // canvas it spans 216 to 272 dp.
    val fuelDropLeft = width * 0.72f

    drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFFE2E8F0), Color(0xFF94A3B8), Color(0xFF475569))),
        topLeft = Offset(fuelDropLeft, needleGauge + 10.dp.toPx()),
        size = Size(counterWidth, dropHeight),
        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
    )

    // Four lines at 1/5 to 4/5 of the plate width split it into five bands. Each line runs from 4
    // dp below the plate's top to 4 dp above its bottom.
    repeat(4) { index ->
        val x = fuelDropLeft + (index + 1) * counterWidth / 5f
        drawLine(
            color = Color(0xFF1E293B),
            start = Offset(x, needleGauge + 14.dp.toPx()),
            end = Offset(x, needleGauge + 10.dp.toPx() + dropHeight - 4.dp.toPx()),
            strokeWidth = 2.dp.toPx()
        )
    }

    // The panel is inset 16 dp on each side, starts 32 dp from the top and is height minus 44 dp
    // tall, so its bottom edge sits 12 dp above the canvas bottom.
    val receiptTop = 32.dp.toPx()
    val receiptWidth = width - 32.dp.toPx()
    val receiptHeight = height - 44.dp.toPx()
    val receiptStart = Offset(16.dp.toPx(), receiptTop)
    val receiptSize = Size(receiptWidth, receiptHeight)

    // Drawn first as a shadow: the panel's size shifted 2 dp right and 6 dp down, then mostly
    // covered by the gradient panel.
    drawRoundRect(
        color = Color(0xFF020617),
        topLeft = Offset(18.dp.toPx(), receiptTop + 6.dp.toPx()),
        size = receiptSize,
        cornerRadius = CornerRadius(18.dp.toPx(), 18.dp.toPx())
    )
    drawRoundRect(
        brush = Brush.verticalGradient(
            listOf(Color(0xFF64748B), Color(0xFF1E293B), Color(0xFF0F172A), Color(0xFF1E293B), Color(0xFF475569))
        ),
        topLeft = receiptStart,
        size = receiptSize,
        cornerRadius = CornerRadius(18.dp.toPx(), 18.dp.toPx())
    )

    drawLine(
        brush = Brush.horizontalGradient(
            listOf(Color.Transparent, Color(0xFFCBD5E1), Color.White, Color(0xFFCBD5E1), Color.Transparent)
        ),
        start = Offset(32.dp.toPx(), receiptTop + 2.dp.toPx()),
        end = Offset(width - 32.dp.toPx(), receiptTop + 2.dp.toPx()),
        strokeWidth = 2.dp.toPx()
    )

    // The window is 78% of the width and 90 dp tall, centered horizontally with its center at 44%
    // of the height. On a 300 by 400 dp canvas it is 234 dp wide, with its left edge at 33 dp and
    // its top at 131 dp.
    val counterPieceWidth = width * 0.78f
    val counterPieceHeight = 90.dp.toPx()
    val counterPieceTop = height * 0.44f - counterPieceHeight / 2f
    val counterLeft = (width - counterPieceWidth) / 2f

    drawRoundRect(
        color = Color(0xFF000000),
        topLeft = Offset(counterLeft, counterPieceTop),
        size = Size(counterPieceWidth, counterPieceHeight),
        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
    )
    // The same rectangle is drawn again as a 3 dp outline over the black fill.
    drawRoundRect(
        color = Color(0xFF334155),
        topLeft = Offset(counterLeft, counterPieceTop),
        size = Size(counterPieceWidth, counterPieceHeight),
        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
        style = Stroke(width = 3.dp.toPx())
    )

    // Four dividers at fifths of the window width make five cells, each inset 4 dp from the top
    // and the bottom.
    repeat(4) { index ->
        val x = counterLeft + (index + 1) * counterPieceWidth / 5f
        drawLine(
            color = Color(0xFF1E293B),
            start = Offset(x, counterPieceTop + 4.dp.toPx()),
            end = Offset(x, counterPieceTop + counterPieceHeight - 4.dp.toPx()),
            strokeWidth = 2.dp.toPx()
        )
    }

    // A quadrilateral that runs from the top-left across to 55% of the width, then slants back to
    // 35% at the bottom edge. The gradient fades from white at 8% alpha to transparent.
    val shine = Path().apply {
        moveTo(counterLeft + 8.dp.toPx(), counterPieceTop + 4.dp.toPx())
        lineTo(counterLeft + counterPieceWidth * 0.55f, counterPieceTop + 4.dp.toPx())
        lineTo(counterLeft + counterPieceWidth * 0.35f, counterPieceTop + counterPieceHeight - 4.dp.toPx())
        lineTo(counterLeft + 8.dp.toPx(), counterPieceTop + counterPieceHeight - 4.dp.toPx())
        close()
    }
    drawPath(shine, Brush.linearGradient(listOf(Color.White.copy(alpha = 0.08f), Color.Transparent)))
}

/**
 * Returns Nothing, so the compiler treats code after a call as unreachable; the given throwable is
 * thrown unchanged.
 */
private fun rethrow(thrown: Throwable): Nothing { throw thrown }

/**
 * Write helpers that assign the given value to the matching state type with no checks.
 */
private fun setIntValue(state: MutableIntState, value: Int) { state.intValue = value }

private fun setLongValue(state: MutableLongState, value: Long) { state.longValue = value }

private fun setNullableLong(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Read helpers for Boolean, Float and Dp states; a call during composition subscribes the caller
 * like a direct read.
 */
private fun isPressedValue(state: State<Boolean>): Boolean = state.value

private fun floatFromState(state: State<Float>): Float = state.value

private fun dpValue(state: State<Dp>): Dp = state.value

/**
 * Must be called with the DisposableEffectScope of a DisposableEffect. The returned result
 * releases the tone generator when that effect is disposed.
 */
private fun counterToolEffect(toneGenerator: ToneGenerator, scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose { toneGenerator.release() }

/**
 * A "RESET" button that clears the target and then closes the target dialog, both in one click.
 */
@Composable
private fun counterToolButton(target: MutableState<Long?>, isTargetDialogShown: MutableState<Boolean>) {
    TextButton(
        onClick = {
            setNullableLong(target, null)
            setFlag(isTargetDialogShown, false)
        }
    ) { Text("RESET") }

}
