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

/**
 * All state here uses remember, so it lasts only while this screen stays in composition. Count,
 * goal and log start fresh after the screen is recreated.
 */
@Composable
fun CounterTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val context = LocalContext.current

    // API 31 and up uses VibratorManager's default vibrator; older versions use the legacy
    // service. Both safe casts may give null, and every use checks for it.
    val vibrator = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    // Volume 70 is on ToneGenerator's 0..100 scale. The constructor can throw if audio setup
    // fails; toneGen is then null and sound is skipped silently.
    val toneGen = remember {
        try {
            ToneGenerator(AudioManager.STREAM_SYSTEM, 70)
        } catch (e: Exception) {
            null
        }
    }

    // Keyed on Unit, so the generator is released once, when this screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { toneGen?.release() }
    }

    // States
    var counterState = remember { mutableLongStateOf(0L) }
    // Always one of the chip values; it starts at 1.
    var multiplierState = remember { mutableIntStateOf(1) }
    // Null means no goal. The dialog only stores values greater than zero.
    var targetState = remember { mutableStateOf<Long?>(null) }
    var showTargetDialog = remember { mutableStateOf(false) }
    var showResetDialog = remember { mutableStateOf(false) }

    var soundEnabled = remember { mutableStateOf(true) }
    var hapticEnabled = remember { mutableStateOf(true) }

    // Recent tap log (last N entries)
    var recentTaps = remember { mutableStateListOf<String>() }
    // Remembered so the formatter is built once. HH gives 24-hour time.
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }

    // 3D tactile lever press depths
    val leverAnim = remember { Animatable(0f) }

    // Trigger piston press state animation
    val count = counterState.value
    // Keyed on count, so each change restarts this effect and cancels a bump still running. A
    // change that lands on zero or below (reset, or decrementing to 0) skips the bump.
    LaunchedEffect(count) {
        if (counterState.longValue > 0) {
            // Jumps to full press, then eases back over 150 ms. The LED text scales by 1 + value *
            // 0.08, so it starts 8% larger and settles to normal size.
            leverAnim.snapTo(1f)
            leverAnim.animateTo(0f, tween(durationMillis = 150, easing = FastOutSlowInEasing))
        }
    }

    // Defined tactile sub-functions inside compose context where they have Vibrator/Tone access
    fun triggerParameters(amount: Int) {
        counterState.longValue += amount.toLong()
        val now = System.currentTimeMillis()
        val entry = timeFormat.format(java.util.Date(now))
        // Newest entry goes first. Entries are added one at a time, so removing index 15 keeps the
        // log at 15 entries at most. Entries record only the time, not the amount.
        recentTaps.add(0, entry)
        if (recentTaps.size > 15) {
            recentTaps.removeAt(15)
        }

        // Haptic response
        if (hapticEnabled.value) {
            val vib = vibrator
            if (vib != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A 25 ms single pulse at amplitude 85 on the 1..255 scale.
                    vib.vibrate(android.os.VibrationEffect.createOneShot(25, 85))
                } else {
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
                    // A 60 ms prompt tone. Errors are swallowed so a tone failure never blocks the
                    // count update above.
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
        if (targetValue != null) {
            // coerceAtLeast(1) keeps the divisor non-zero. The result is clamped to 0..1, so a
            // negative count shows 0% and an overshoot shows 100%. Example: count 37, target 50
            // gives 0.74, shown as "74%".
            val progressTarget = (count.toFloat() / targetValue.coerceAtLeast(1)).coerceIn(0f, 1f)
            // This is created inside the target branch, so clearing the goal drops the animation
            // state. When a goal is set again, the bar starts at the current progress instead of
            // animating up from zero.
            val animatedProgress by animateFloatAsState(
                targetValue = progressTarget,
                label = "progress"
            )
            // Success means reaching or passing the target, not exactly hitting it.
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
                        Text(
                            text = if (isSuccessState) "🎯 OPERATIONAL GOAL ACCOMPLISHED" else "🎯 TARGET GOAL: $targetValue",
                            color = if (isSuccessState) FieldMedicGreen else Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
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
                        // The fill width is the animated 0..1 fraction of the track, so it moves
                        // smoothly to each new progress value.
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
                    Text(
                        text = "STEP: +${multiplierState.intValue}",
                        color = Color.Gray,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace
                    )
                }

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
            // A chip shows as selected when its value equals the current step exactly.
            listOf(1, 5, 10, 50, 100).forEach { mult ->
                val selected = multiplierState.intValue == mult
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
                onClick = { triggerParameters(-multiplierState.intValue) },
                modifier = Modifier
                    .weight(1f)
                    .height(64.dp),
                enabled = count > 0,
                color = Color(0xFF1E293B),
                edgeColor = Color(0xFF334155),
                shadowColor = Color(0xFF0F172A)
            ) {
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
                onClick = { triggerParameters(multiplierState.intValue) },
                modifier = Modifier
                    .weight(1.5f)
                    .height(64.dp),
                enabled = true,
                color = SurvivalAmber,
                edgeColor = Color(0xFFFDE68A),
                shadowColor = Color(0xFFB45309)
            ) {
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

            // Clears only the log. The count is unchanged.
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
                    // Rows are keyed by position. Since new taps insert at index 0, every row
                    // shifts down one on each tap.
                    items(recentTaps.indices.toList()) { idx ->
                        val tapTime = recentTaps[idx]
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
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
        // Confirming zeroes the count and empties the tap log before the feedback plays. The goal
        // is kept.
        AlertDialog(
            onDismissRequest = { showResetDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    counterState.longValue = 0L
                    recentTaps.clear()
                    showResetDialog.value = false
                    
                    if (hapticEnabled.value) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // Waveform timings start with an off period: wait 30 ms, buzz 60 ms,
                            // wait 30 ms. -1 means no repeat. The older API uses the same timing
                            // layout.
                            vibrator?.vibrate(android.os.VibrationEffect.createWaveform(longArrayOf(30, 60, 30), -1))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator?.vibrate(longArrayOf(30, 60, 30), -1)
                        }
                    }
                    if (soundEnabled.value) {
                        try {
                            // A negative-acknowledge tone for 80 ms; failures are ignored just as
                            // for taps.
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
        // Remembered inside the dialog branch, so the input is rebuilt each time the dialog opens.
        // It is prefilled with the current goal, or "100" when none is set.
        val targetInputState = remember { mutableStateOf((targetState.value?.toString() ?: "100")) }
        AlertDialog(
            onDismissRequest = { showTargetDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val num = targetInputState.value.trim().toLongOrNull()
                    if (num != null && num > 0) {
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
                    Text("CLEAR", color = Color(0xFFFF5544), fontWeight = FontWeight.ExtraBold)
                }
            },
            title = { Text("OPERATIONS THRESHOLD", color = Color.White, fontFamily = FontFamily.Monospace) },
            text = {
                Column {
                    Text("Define your quota value (e.g. blood oxygen targets):", color = Color.LightGray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Spacer(modifier = Modifier.height(8.dp))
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
    var isPressed by remember { mutableStateOf(false) }
    
    // Animate a vertical press translation (0.dp -> 6.dp)
    val animOffset by animateDpAsState(
        targetValue = if (isPressed) 6.dp else 0.dp,
        animationSpec = tween(durationMillis = 50),
        label = "tactile_offset"
    )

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
                if (enabled) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            when (event.type) {
                                // onClick fires on press, not on release. Holding the button does
                                // not repeat; each new press counts once.
                                PointerEventType.Press -> {
                                    isPressed = true
                                    onClick()
                                }
                                // Exit also lifts the face, so dragging a finger off the button
                                // releases it visually.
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
            // Content sits in the translated inner box, so labels sink with the face when pressed.
            content()
        }
    }
}
