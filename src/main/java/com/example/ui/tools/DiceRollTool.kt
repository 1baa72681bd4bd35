/*
 * Renders a dice and random-number screen in Jetpack Compose, with all state held in remember
 * holders inside DiceRollTool. A tap on the arena or the roll button sets isRolling, beeps,
 * animates rollAnimation from 0 to 1 over 900 ms, and only then writes the new result, records
 * dice rolls, vibrates and clears isRolling. Each frame the Canvas draws dice through drawArenaDie
 * and draw3DCube, which build a cube, turn the rolled face to the camera, tilt, project, cull back
 * faces, depth-sort and shade it. The helpers after the composable take state holders as
 * parameters, and drawDiceScene animates dice with getBounceHeight on the same cube code.
 */
package com.example.ui.tools

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.core.Animatable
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import com.example.ui.theme.TacticalSurfaceVariant
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import kotlinx.coroutines.launch
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.ui.theme.survivalAmber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.random.Random
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas

/**
 * Immutable value type: every field is a val, so advancing a particle means building a new
 * instance, for example with the generated copy().
 */
data class FacetParticle(
    val angle: Float,
    val dist: Float,
    val radius: Float,
    val color: Color,
    val speedAngleVelocity: Float,
    val speedDistVelocity: Float
)

/**
 * Keeps each current position and angle next to the start position and angle it began from; all
 * fields are vals, so a step of motion produces a new instance via copy() rather than changing
 * this one.
 */
data class FallingDie(
    val value: Int,
    val x: Float,
    val y: Float,
    val startX: Float,
    val startY: Float,
    val angle: Float,
    val startAngle: Float,
    val size: Float,
    val bounce: Float
)

/**
 * One dice roll as stored in the history. In DiceRollTool, total is values.sum() plus modifier, so
 * values [3, 5] with a +1 modifier give total 9. timestamp comes from System.currentTimeMillis(),
 * which is milliseconds since the Unix epoch. modifier defaults to 0 when omitted.
 */
data class RollResult(
    val values: List<Int>,
    val sides: Int,
    val total: Int,
    val timestamp: Long,
    val modifier: Int = 0
)

/**
 * Hosts both modes on one screen. rngMode decides which controls and which scene are composed,
 * while the dice state and the RNG state live side by side and survive a mode switch. onBack is
 * called only from the header's back icon. Nothing here survives a configuration change, since the
 * holders use remember and not rememberSaveable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiceRollTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    /**
     * Coroutines launched from this scope are cancelled when the composable leaves the
     * composition, and that includes a roll that is still animating.
     */
    val coroutineScope = rememberCoroutineScope()

    /**
     * From API 31 the vibrator comes from VibratorManager; older versions use the deprecated
     * VIBRATOR_SERVICE. The safe casts give null if the service is absent, and every later call
     * goes through ?., so a roll then simply skips haptics.
     */
    val vibrator = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vibratorManager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    /**
     * Volume 70 on ToneGenerator's 0 to 100 scale, on the system stream. The constructor can
     * throw, and the catch turns that into null; the roll code calls it through ?. so no sound
     * plays in that case. remember keeps a single instance for the life of the composition.
     */
    val generator = remember {
        try {
            ToneGenerator(AudioManager.STREAM_SYSTEM, 70)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Keyed on Unit, so it runs once when the composable enters the composition, and its onDispose
     * runs once when it leaves, releasing the tone generator.
     */
    DisposableEffect(Unit) {
        onDispose {
            try {
                generator?.release()
            } catch (e: Exception) {
                // Ignore safely on release
            }
        }
    }
    
    /**
     * The defaults give a D6. Changing sides through the chips does not reroll, so rolledValues
     * keep their old numbers until the next roll or count change.
     */
    var diceSides by remember { mutableIntStateOf(6) }
    /**
     * Starts at two dice, matching the two preset values in rolledValues.
     */
    var diceCount by remember { mutableIntStateOf(2) }
    var diceModifier by remember { mutableIntStateOf(0) }
    
    /**
     * Guards both roll entry points. It is set before the coroutine is launched and cleared at its
     * end, so taps during a roll are ignored.
     */
    var isRolling by remember { mutableStateOf(false) }
    /**
     * Starts with two values to match the default diceCount of 2, so the arena and the stats row
     * have faces to show before the first roll.
     */
    var rolledValues by remember { mutableStateOf<List<Int>>(listOf(3, 5)) }
    /**
     * Newest first, since each roll inserts at index 0. Only dice rolls are added; RNG results are
     * not.
     */
    val rollHistory = remember { mutableStateListOf<RollResult>() }
    /**
     * Starts at 1, the resting end of the animation, so before any roll bounceFunc is 0 and the
     * dice sit still at their final angle.
     */
    val rollAnimation = remember { Animatable(1f) }
    // true: random number generator, false: dice arena
    var rngMode by remember { mutableStateOf(false) }

    // Random Generator States
    // The fields keep the text as typed, empty or a lone minus included; until it reads as a
    // number, the bound is its default.
    var rngMinText by remember { mutableStateOf("1") }
    var rngMaxText by remember { mutableStateOf("100") }
    /**
     * Parsed again on every recomposition. Text that does not read as an Int falls back to the
     * default of 1 for min and 100 for max; this covers a lone "-" and an overflowing value such
     * as 99999999999.
     */
    val rngMin = rngMinText.toIntOrNull() ?: 1
    val rngMax = rngMaxText.toIntOrNull() ?: 100
    /**
     * Stays null until the first RNG roll, and the scene shows null as "--".
     */
    var rngResult by remember { mutableStateOf<Int?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp)
    ) {
        // App Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Back",
                        tint = Color.White
                    )
                }

                Spacer(Modifier.width(4.dp))
                Column {
                    Text(
                        "DICE & RNG",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // The subtitle follows rngMode. Toggling the mode does not touch either mode's
                    // stored results.
                    Text(
                        if (rngMode) "3D RANDOM NUMBER GENERATOR" else "3D CASINO PRECISION DICE ARENA",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            
            // Flipping rngMode is allowed mid-roll. The roll coroutine reads rngMode only after
            // the animation finishes, so the result is written for whichever mode is active at
            // that moment.
            IconButton(onClick = {
                rngMode = !rngMode
            }) {
                // Casino is shown while in dice mode and AutoAwesome while in RNG mode.
                Icon(
                    imageVector = if (!rngMode) Icons.Default.Casino else Icons.Default.AutoAwesome,
                    contentDescription = "Toggle Tools",
                    tint = SurvivalAmber
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Only the controls of the active mode are composed; the other mode's values stay in their
        // holders.
        if (!rngMode) {
            // Dice type selector
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // These seven die sizes are the only values diceSides can take through the UI.
                val diceTypes = listOf(4, 6, 8, 10, 12, 20, 100)
                // A chip shows as selected when it equals diceSides. Selecting one only sets the
                // side count and leaves rolledValues untouched.
                items(diceTypes) { sides ->
                    FilterChip(
                        selected = diceSides == sides,
                        onClick = {
                            diceSides = sides
                        },
                        label = { Text("D$sides", fontFamily = FontFamily.Monospace, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = TacticalSurface,
                            labelColor = Color.White,
                            selectedContainerColor = FieldMedicGreen,
                            selectedLabelColor = TacticalObsidian
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = diceSides == sides,
                            borderColor = TacticalBorder,
                            selectedBorderColor = FieldMedicGreen
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Dice Count & Modifier
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Count selector
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("DICE:", color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    Spacer(modifier = Modifier.width(6.dp))
                    // The count options run from 1 to 4, so the arena never has to draw more than
                    // four dice.
                    listOf(1, 2, 3, 4).forEach { count ->
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 3.dp)
                                .size(30.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (diceCount == count) SurvivalAmber else TacticalSurfaceVariant)
                                .border(1.dp, if (diceCount == count) Color(0xFFFDE68A) else TacticalBorder, RoundedCornerShape(6.dp))
                                .clickable {
                                    // Picking a count also rerolls a preview of that many dice
                                    // with the current side count, without animation or a history
                                    // entry. This keeps rolledValues.size equal to diceCount, so
                                    // the stats row and the arena stay in step. For a D6, each
                                    // value comes from (1..6).random().
                                    diceCount = count
                                    rolledValues = List(count) { (1..diceSides).random() }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "$count",
                                color = if (diceCount == count) TacticalObsidian else Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }

                // Modifier selector
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("MOD:", color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    Spacer(modifier = Modifier.width(4.dp))
                    // The modifier has no lower or upper bound in the UI and goes into the total
                    // as a plain Int.
                    IconButton(
                        onClick = { diceModifier-- },
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(Icons.Default.Remove, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
                    }
                    // Zero and positive values get an explicit plus: 0 shows as "+0" and 3 as
                    // "+3", while -2 already carries its sign.
                    Text(
                        text = if (diceModifier >= 0) "+$diceModifier" else "$diceModifier",
                        color = SurvivalAmber,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // The testTag lets UI tests find the plus button.
                    IconButton(
                        onClick = { diceModifier++ },
                        modifier = Modifier.size(28.dp).testTag("dice_mod_plus")
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
                    }
                }
            }
        } else {
            // RNG mode inputs
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The field writes the raw text back to rngMinText, and parsing happens at rngMin.
                // Partial input such as "-" is therefore kept while the user types.
                OutlinedTextField(
                    value = rngMinText,
                    onValueChange = { rngMinText = it },
                    label = { Text("MIN VALUE", fontSize = 11.sp, fontFamily = FontFamily.Monospace) },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = SurvivalAmber,
                        unfocusedBorderColor = TacticalBorder
                    )
                )
                // Same as the min field: the raw text is stored, and rngMax falls back to 100
                // until it parses.
                OutlinedTextField(
                    value = rngMaxText,
                    onValueChange = { rngMaxText = it },
                    label = { Text("MAX VALUE", fontSize = 11.sp, fontFamily = FontFamily.Monospace) },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = SurvivalAmber,
                        unfocusedBorderColor = TacticalBorder
                    )
                )
            }
        }

        // The scene box below takes weight 1f, so it gets whatever height is left after the
        // header, the controls, the stats row, the button and the history card.
        Spacer(modifier = Modifier.height(10.dp))

        // 3D Dice Scene / RNG Scene
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .shadow(
                    14.dp,
                    RoundedCornerShape(18.dp),
                    ambientColor = Color.Black,
                    spotColor = SurvivalAmber.copy(alpha = 0.25f)
                )
                .clip(RoundedCornerShape(18.dp))
                .background(
                    Brush.radialGradient(
                        listOf(Color(0xFF13221C), Color(0xFF0A130F), Color(0xFF050A08))
                    )
                )
                .border(
                    BorderStroke(
                        1.5.dp,
                        Brush.verticalGradient(
                            listOf(Color(0xFFD97706), Color(0xFF334155), Color(0xFF1E293B))
                        )
                    ),
                    RoundedCornerShape(18.dp)
                )
                .clickable {
                    // This holds the same roll sequence as the button's onClick below, so a change
                    // to one must be mirrored in the other. Checking isRolling first drops taps
                    // that arrive while a roll is in progress.
                    if (!isRolling) {
                        // Set before launch, so a second tap in the same frame already sees true.
                        isRolling = true
                        coroutineScope.launch {
                            try {
                                // A 60 ms beep. Failures are swallowed, so the roll completes even
                                // without sound.
                                generator?.startTone(ToneGenerator.TONE_PROP_BEEP, 60)
                            } catch (e: Exception) {
                                // Sound is optional
                            }
                            // Snapping to 0 restarts the animation. animateTo suspends until it
                            // reaches 1, so everything below runs only after the 900 ms tumble;
                            // during the tumble the scene shows the previous values.
                            rollAnimation.snapTo(0f)
                            rollAnimation.animateTo(1f, tween(durationMillis = 900))
                            if (rngMode) {
                                // The bounds are ordered with minOf and maxOf, so min 50 and max
                                // 10 draw from 10..50 inclusive. Equal bounds always give that one
                                // number.
                                rngResult = (minOf(rngMin, rngMax)..maxOf(rngMin, rngMax)).random()
                            } else {
                                // Reads diceCount, diceSides and diceModifier as they are after
                                // the animation, not as they were when the roll began. Two D6
                                // showing 3 and 5 with a +1 modifier record total 9.
                                val values = List(diceCount) { (1..diceSides).random() }
                                rolledValues = values
                                rollHistory.add(
                                    0,
                                    RollResult(values, diceSides, values.sum() + diceModifier, System.currentTimeMillis(), diceModifier)
                                )
                            }
                            // API 26 and later use a 40 ms one-shot effect at the default
                            // amplitude. Older versions use the deprecated vibrate(long) with the
                            // same duration.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
                            } else {
                                @Suppress("DEPRECATION")
                                vibrator?.vibrate(40)
                            }
                            // Cleared last, after the result and the vibration, which re-enables
                            // the button and the arena tap.
                            isRolling = false
                        }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The RNG scene shows the last result and the range as currently parsed, in the order
            // typed, even when min is larger than max.
            if (rngMode) {
                // RNG mode scene
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        "RANDOM NUMBER GENERATOR",
                        color = Color.Gray,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 2.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = rngResult?.toString() ?: "--",
                        fontSize = 72.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                        color = SurvivalAmberBright
                    )
                    Text(
                        "RANGE: [$rngMin .. $rngMax]",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            } else {
                // Dice mode 3D Scene
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Sizes here are raw pixels, not dp, so the 20 px margin and the 70 px dice
                    // look smaller on denser screens.
                    val canvasW = size.width
                    val canvasH = size.height
                    val padding = 20f
                    
                    // Inner arena width and height after removing the margin on both sides.
                    val arenaW = canvasW - padding * 2
                    val arenaH = canvasH - padding * 2
                    
                    // Reading rollAnimation.value inside the draw block makes the Canvas redraw on
                    // every animation frame.
                    val progress = rollAnimation.value
                    // A decaying oscillation that is 0 at progress 0 and at progress 1. At
                    // progress 0.125 it is sin(pi/2) × 0.875 × 0.15, about 0.131.
                    val bounceFunc = kotlin.math.sin(progress * Math.PI.toFloat() * 4) * (1f - progress) * 0.15f

                    // High contrast shadows
                    for (i in 0 until minOf(diceCount, rolledValues.size)) {
                        // Dice are spaced evenly across the arena in size + 1 gaps. With arenaW
                        // 300 and two values the step is 100, giving x = 120 and 220 after the 20
                        // px margin.
                        val offX = padding + (arenaW / (rolledValues.size + 1)) * (i + 1)
                        // All dice rest on the vertical middle of the arena.
                        val offY = padding + arenaH / 2
                        
                        // Screen y grows downward, so subtracting lifts the die. At progress
                        // 0.125, sin(1.25) is about 0.949; multiplied by 0.131 and by 160, that
                        // lifts the die by about 20 px.
                        val currentOffY = offY - (kotlin.math.sin(progress * 10f) * bounceFunc * 160f)
                        
                        // The shadow is anchored to the resting y, not the lifted one, so it stays
                        // on the ground while the die bounces. It is a 120 by 30 px oval starting
                        // 45 px below the die's resting centre.
                        drawOval(
                            brush = Brush.radialGradient(
                                colors = listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent),
                                center = Offset(offX, offY + 60f),
                                radius = 70f
                            ),
                            topLeft = Offset(offX - 60f, offY + 45f),
                            size = Size(120f, 30f)
                        )

                        // This is the full edge of 70 px; drawArenaDie halves it, so the cube's
                        // half size is 35.
                        val diceSize = 70f
                        // Extra per-die spin that fades from 12 to 0 during the animation and is 0
                        // at rest.
                        val spinVelocity = if (rollAnimation.isRunning) ((1f - progress) * 12f) else 0f
                        // The base turn reaches 720 degrees at progress 1, two whole turns, so all
                        // dice end in the same pose. Mid-roll, die i gets i × 45 × spinVelocity on
                        // top, so die 0 gets no offset. At progress 0.5, die 1 is at 360 + 6 × 45
                        // = 630 degrees.
                        val angle = (progress * 360f * 2f) + spinVelocity * i * 45f
                        val value = rolledValues[i]

                        // isTumbling adds the z-axis spin only while the animation is running.
                        drawArenaDie(
                            centerX = offX,
                            centerY = currentOffY,
                            size = diceSize,
                            sides = diceSides,
                            value = value,
                            rotationAngle = angle,
                            isTumbling = rollAnimation.isRunning
                        )
                    }
                }

                // Doubles badge
                if (diceCount == 2 && rolledValues.size >= 2 && rolledValues[0] == rolledValues[1] && !isRolling) {
                    // The badge is shown only for exactly two dice with equal values and no roll
                    // in progress.
                    val d1 = rolledValues[0]
                    // Pairs of 1 and of 6 get named calls. Any other pair shows double the value,
                    // so a D8 pair of 4s reads HARD 8 and a D20 pair of 10s reads HARD 20.
                    val badgeText = when (d1) {
                        1 -> "\u2605 SNAKE EYES! (2) \u2605"
                        6 -> "\u2605 BOXCARS! (12) \u2605"
                        else -> "\u2605 HARD ${d1 * 2}! (DOUBLES) \u2605"
                    }
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 12.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Color(0xFFB45309), Color(0xFFF59E0B), Color(0xFFB45309))
                                )
                            )
                            .border(1.dp, Color(0xFFFDE68A), RoundedCornerShape(8.dp))
                            .padding(horizontal = 14.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = badgeText,
                            color = TacticalObsidian,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 1.sp
                        )
                    }
                }
                
                // The hint switches with isRolling, so it shows the tumbling text for the whole
                // 900 ms animation.
                Text(
                    text = if (isRolling) "TUMBLING IN 3D..." else "TAP ARENA OR BUTTON TO ROLL",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp),
                    color = Color.Gray.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 1.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Stats Analysis Row
        if (!rngMode) {
            // The stats are computed from rolledValues on each recomposition. A count change that
            // pre-rolls a preview therefore updates them too, even though no history entry exists
            // for it.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The per-die cards appear only for two or more dice and show just the first two
                // values. With three or four dice, the other values count only in the total.
                if (diceCount >= 2) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF1E2530))
                            .border(1.dp, Color(0xFFF59E0B), RoundedCornerShape(10.dp))
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("DIE 1 (ONYX)", color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                            // getOrNull falls back to 1 if the list is shorter than the index; the
                            // card for die 2 does the same.
                            Text(
                                text = (rolledValues.getOrNull(0) ?: 1).toString(),
                                color = SurvivalAmberBright,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF450A0A))
                            .border(1.dp, Color(0xFFFB7185), RoundedCornerShape(10.dp))
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("DIE 2 (RUBY)", color = Color(0xFFFCA5A5), fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                            Text(
                                text = (rolledValues.getOrNull(1) ?: 1).toString(),
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF0F172A))
                        .border(1.dp, FieldMedicGreen, RoundedCornerShape(10.dp))
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The label mentions the modifier only when it is non-zero.
                        Text(
                            if (diceModifier != 0) "TOTAL (+MOD)" else "TOTAL",
                            color = Color.Gray,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace
                        )
                        // Sum of all shown values plus the modifier, so 3 and 5 with -2 give 6. It
                        // matches the total stored in history only after an actual roll.
                        Text(
                            text = (rolledValues.sum() + diceModifier).toString(),
                            color = FieldMedicGreen,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
        }

        // Action Button (Roll/Toss)
        Tactile3DButton(
            onClick = {
                if (!isRolling) {
                    // Same sequence as the arena tap above. enabled = !isRolling disables the
                    // button, and this check repeats the guard inside the handler.
                    isRolling = true
                    coroutineScope.launch {
                        try {
                            generator?.startTone(ToneGenerator.TONE_PROP_BEEP, 60)
                        } catch (e: Exception) {
                            // Sound is optional
                        }
                        rollAnimation.snapTo(0f)
                        // A 900 ms tween with the default easing, the same as the arena tap, so
                        // the canvas animation looks the same from either entry point.
                        rollAnimation.animateTo(1f, tween(durationMillis = 900))
                        if (rngMode) {
                            rngResult = (minOf(rngMin, rngMax)..maxOf(rngMin, rngMax)).random()
                        } else {
                            val values = List(diceCount) { (1..diceSides).random() }
                            rolledValues = values
                            rollHistory.add(
                                0,
                                RollResult(values, diceSides, values.sum() + diceModifier, System.currentTimeMillis(), diceModifier)
                            )
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator?.vibrate(40)
                        }
                        // Re-enables the button once the result, the history entry and the
                        // vibration are done.
                        isRolling = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !isRolling,
            color = SurvivalAmber,
            edgeColor = Color(0xFFFDE68A),
            shadowColor = Color(0xFFB45309)
        ) {
            Text(
                if (isRolling) "ROLLING..." else "ROLL $diceCount DICE",
                color = TacticalObsidian,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace
            )
        }

        // History List
        if (rollHistory.isNotEmpty()) {
            // The history card appears only after the first dice roll.
            Spacer(modifier = Modifier.height(8.dp))
            // The height is capped at 84 dp, and older entries scroll inside the LazyColumn.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 84.dp),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                LazyColumn(modifier = Modifier.padding(8.dp)) {
                    // For 3 and 5 with a +1 modifier, a line reads "2D6: 3, 5 = 9". The total
                    // includes the modifier, which is not printed separately.
                    items(rollHistory) { result ->
                        Text(
                            "${result.values.size}D${result.sides}: ${result.values.joinToString(", ")} = ${result.total}",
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

// State readers and writers for the dice roll tool, the coroutine-driven roll itself,
// and the small UI callbacks that trigger it.
private inline val MutableIntState.sidesValue get() = intValue
/**
 * Each of these getters only reads intValue or value. The name only states which holder the caller
 * meant; nothing in the getter checks it, and minValue and maxValue read the same field.
 */
private inline val MutableIntState.countValue get() = intValue
private inline val MutableIntState.modValue get() = intValue
private inline val MutableState<Boolean>.isRolling get() = value
/**
 * Writes through the holder, so any Compose reader of the same MutableState sees the change.
 */
private fun setRolling(isRolling: MutableState<Boolean>, value: Boolean) { isRolling.value = value }
private inline val MutableState<List<Int>>.diceValuesList get() = value
private inline val MutableState<Boolean>.isCustomMode get() = value
private fun setCustomMode(isCustomMode: MutableState<Boolean>, value: Boolean) { isCustomMode.value = value }
private inline val MutableIntState.minValue get() = intValue
private inline val MutableIntState.maxValue get() = intValue
private inline val MutableState<Int?>.rngResultValue get() = value

/**
 * Starts one roll on the receiver scope. The isRolling check and the set to true happen
 * synchronously before launch, so a second call returns at once. The dice values are picked up
 * front with Random.nextInt(1, sides + 1); for a D6, each lies in 1..6.
 */
@Suppress("LongParameterList")
private fun CoroutineScope.rollDice(
    isRolling: MutableState<Boolean>,
    diceCount: MutableIntState,
    diceSides: MutableIntState,
    toneGenerator: ToneGenerator?,
    history: SnapshotStateList<DiceRollRecord>,
    rollProgress: Animatable<Float, AnimationVector1D>,
    isCustomMode: MutableState<Boolean>,
    customMin: MutableIntState,
    customMax: MutableIntState,
    customResult: MutableState<Int?>,
    currentDiceResults: MutableState<List<Int>>,
    vibrator: Vibrator,
    modifierValue: MutableIntState
) {
    if (isRolling.isRolling) return
    setRolling(isRolling, true)
    val targetDice = List(diceCount.countValue) { Random.nextInt(1, diceSides.sidesValue + 1) }

    // The rest runs in a child coroutine, so the caller does not wait for the animation.
    launch {
        if (isCustomMode.isCustomMode) {
            // Custom mode flickers ten interim results with delays of 48, 56, ..., 120 ms, about
            // 840 ms in all, beeping for 20 ms each time.
            for (i in 1..10) {
                // Random.nextInt(from, until) requires until to be greater than from. This branch
                // therefore expects customMin no larger than customMax, and customMax below
                // Int.MAX_VALUE. The + 1 makes the upper bound inclusive.
                setCustomResult(customResult, Random.nextInt(customMin.minValue, customMax.maxValue + 1))
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 20) } catch (e: Exception) {}
                delay(40L + (i * 8L))
            }
            // The final number is drawn separately from the flicker values, then shown and
            // recorded.
            val finalResult = Random.nextInt(customMin.minValue, customMax.maxValue + 1)
            setCustomResult(customResult, finalResult)
            // The record is labelled with the range, such as "RNG [1..100]". It holds the single
            // result, a modifier of 0, and the result again as the total.
            history.add(0, DiceRollRecord("RNG [${customMin.minValue}..${customMax.maxValue}]", listOf(finalResult), 0, finalResult))
            setRolling(isRolling, false)
        } else {
            // The final faces are set before the animation starts, so the tumble shows the faces
            // the dice will land on.
            setCurrentDiceResults(currentDiceResults, targetDice)
            rollProgress.snapTo(0f)
            // Feedback runs in its own child coroutine, alongside the animation rather than before
            // it.
            launch { rollDiceFeedback(toneGenerator, vibrator) }
            // A linear 1150 ms run from 0 to 1. animateTo suspends, so the history entry below is
            // written only after the dice settle.
            rollProgress.animateTo(1f, animationSpec = tween(durationMillis = 1150, easing = LinearEasing))
            // The modifier is read after the animation, so a change made during the roll is
            // included. 3 and 5 with +1 give 9.
            val total = targetDice.sum() + modifierValue.modValue
            // The label is built as "2D6" from the count and sides as read at this point.
            history.add(0, DiceRollRecord("${diceCount.countValue}D${diceSides.sidesValue}", targetDice, modifierValue.modValue, total))
            setRolling(isRolling, false)
        }
    }
}

/**
 * Flips the flag in place through setCustomMode.
 */
@Suppress("FunctionName")
private fun toggleCustomRngMode(state: MutableState<Boolean>) { setCustomMode(state, !state.isCustomMode) }

@Composable
private fun SwitchModeIcon(isCustomMode: MutableState<Boolean>) {
    // Shows Casino while custom mode is on and Numbers otherwise.
    Icon(imageVector = if (isCustomMode.isCustomMode) Icons.Default.Casino else Icons.Default.Numbers, contentDescription = "Switch Mode", tint = survivalAmber)
}





@Suppress("FunctionName")
private fun LazyListScope.diceSidesItems(diceSides: MutableIntState) {
    val dieTypesList = listOf(4, 6, 8, 10, 12, 20, 100)
    items(dieTypesList) { side ->
        Card(onClick = {
            diceSides.intValue = side
        }, colors = CardDefaults.cardColors(containerColor = if (diceSides.sidesValue == side) survivalAmber else Color(0xFF334155))) {
            Text("D$side", fontWeight = FontWeight.Black, color = Color.White, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
        }
    }
}

// Picking a dice count also pre-rolls that many dice for the preview.
@Suppress("FunctionName")
private fun selectDiceCount(
    count: Int,
    diceCount: MutableIntState,
    diceSides: MutableIntState,
    currentDiceResults: MutableState<List<Int>>
) {
    // The count is written first, and the preview list below then has exactly count entries.
    setDiceCount(diceCount, count)
    // nextInt's upper bound is exclusive, so sides + 1 yields 1..sides; on a D20 that is 1..20.
    setCurrentDiceResults(currentDiceResults, List(count) { Random.nextInt(1, diceSides.sidesValue + 1) })
}

/**
 * Decrements by one with no lower bound.
 */
@Suppress("FunctionName")
private fun decrementModifier(modifierValue: MutableIntState) { setModifierValue(modifierValue, modifierValue.modValue - 1) }

/**
 * Increments by one with no upper bound.
 */
@Suppress("FunctionName")
private fun incrementModifier(modifierValue: MutableIntState) { setModifierValue(modifierValue, modifierValue.modValue + 1) }

/**
 * Unparsable text, including an empty field or a value past the Int range, stores 1. This is the
 * same default as DiceRollTool's min field.
 */
@Suppress("FunctionName")
private fun setCustomMinFromText(customMin: MutableIntState, text: String) { setCustomMin(customMin, text.toIntOrNull() ?: 1) }

/**
 * Falls back to 100, matching the default of DiceRollTool's max field.
 */
@Suppress("FunctionName")
private fun setCustomMaxFromText(customMax: MutableIntState, text: String) { setCustomMax(customMax, text.toIntOrNull() ?: 100) }

/**
 * Forwards every argument unchanged, in the same order, to rollDice on the given scope, so the
 * rolling guard and all other behaviour come from rollDice.
 */
@Suppress("LongParameterList")
private fun onRollClick(
    scope: CoroutineScope,
    isRolling: MutableState<Boolean>,
    diceCount: MutableIntState,
    diceSides: MutableIntState,
    toneGenerator: ToneGenerator?,
    history: SnapshotStateList<DiceRollRecord>,
    rollProgress: Animatable<Float, AnimationVector1D>,
    isCustomMode: MutableState<Boolean>,
    customMin: MutableIntState,
    customMax: MutableIntState,
    customResult: MutableState<Int?>,
    currentDiceResults: MutableState<List<Int>>,
    vibrator: Vibrator,
    modifierValue: MutableIntState
) {
    scope.rollDice(isRolling, diceCount, diceSides, toneGenerator, history, rollProgress, isCustomMode, customMin, customMax, customResult, currentDiceResults, vibrator, modifierValue)
}

// Paints the grid backdrop, the vignette and the dice for the current roll progress.
private fun DrawScope.drawDiceScene(
    rollProgress: Animatable<Float, AnimationVector1D>,
    diceCountState: MutableIntState,
    faceState: MutableState<List<Int>>,
    sidesState: MutableIntState
): Unit {
    // Scene centre; every die position below is measured from it.
    val widthPx = size.width
    val heightPx = size.height
    val centerX = widthPx / 2f
    val centerY = heightPx / 2f

    // Draw diagonal grid
    val gridColor = Color(0x1A22C55E)
    // One grid step of 44 dp, converted to pixels for the current density.
    val gridSizePx = 44.dp.toPx()
    // Starting one width to the left and running to two widths keeps the lines whose start lies
    // off-canvas. Each line moves heightPx across for heightPx down, so every line runs at 45
    // degrees. With one falling and one rising line per step, they form a diamond lattice.
    var x = -widthPx
    while (x < widthPx * 2f) {
        drawLine(gridColor,
            start = Offset(x, 0f),
            end = Offset(x + heightPx, heightPx),
            strokeWidth = 1.dp.toPx())
        drawLine(gridColor,
            start = Offset(x, heightPx),
            end = Offset(x + heightPx, 0f),
            strokeWidth = 1.dp.toPx())
        x += gridSizePx
    }

    // Vignette darkening the edges
    drawRoundRect(
        brush = Brush.radialGradient(
            listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f)),
            radius = maxOf(widthPx, heightPx) * 0.7f
        ),
        size = size
    )

    // Progress drives every offset below: 0 is the start of the throw and 1 the resting pose.
    val progress = rollProgress.value
    // Camera distance for the perspective divide in draw3DCube, far larger than any cube half size
    // used here.
    val cameraDistance = 480f.dp.toPx()

    // Three layouts: a pair, a single larger die, or any other count laid out in a row.
    if (diceCount(diceCountState) == 2) {
        // Fallback faces in case the list is shorter than the index.
        val startFace1 = faceValues(faceState).getOrNull(0) ?: 3
        val startFace2 = faceValues(faceState).getOrNull(1) ?: 5
        
        // The second die trails by 0.05 of the animation. coerceIn holds it at 0 until progress
        // passes 0.05 and caps it at 1.
        val p2 = (progress - 0.05f).coerceIn(0f, 1f)
        
        // Gravity vertical bounces
        val bHeight1 = getBounceHeight(progress) * 95.dp.toPx()
        // Bounce height is a 0 to 1 curve multiplied by 95 dp. The first peak comes at progress
        // 0.2 for die 1 and at 0.25 for die 2.
        val bHeight2 = getBounceHeight(p2) * 95.dp.toPx()
        
        // Chaotic swirly tumbles
        val moveX1 = sin(13f * progress) * (1f - progress) * 26.dp.toPx()
        // The wobble amplitude decays with (1 - progress), so both offsets reach 0 at progress 1
        // and the dice settle at their fixed slots.
        val moveY1 = cos(11f * progress) * (1f - progress) * 16.dp.toPx()
        
        // Negated terms and different frequencies make die 2 swirl against die 1.
        val moveX2 = -sin(15f * p2) * (1f - p2) * 26.dp.toPx()
        val moveY2 = -cos(12f * p2) * (1f - p2) * 16.dp.toPx()
        
        // The slots sit 58 dp either side of the centre and 10 dp below it, and the bounce height
        // lifts them.
        val c1X = centerX - 58.dp.toPx() + moveX1
        val c1Y = centerY + 10.dp.toPx() + moveY1 - bHeight1
        
        val c2X = centerX + 58.dp.toPx() + moveX2
        val c2Y = centerY + 10.dp.toPx() + moveY2 - bHeight2

        // Shadow under die 1, on the ground
        val shadowCenter1 = Offset(c1X, centerY + 10.dp.toPx() + moveY1 + 38.dp.toPx())
        // The shadow centre leaves out the bounce, so it stays on the ground 38 dp under the die's
        // resting centre. heightFactor is the bounce as a 0 to 1 fraction. At the top of the first
        // bounce it is 1: the shadow grows by 45% and its alpha drops to 0.55 × 0.45, about 0.25.
        // On the ground the alpha is 0.55.
        val heightFactor1 = bHeight1 / 95.dp.toPx()
        val shadowWidth1 = 64.dp.toPx() * (1f + heightFactor1 * 0.45f)
        val shadowHeight1 = 28.dp.toPx() * (1f + heightFactor1 * 0.45f)
        val alpha1 = (0.55f * (1f - heightFactor1 * 0.55f)).coerceIn(0.12f, 0.65f)
        drawOval(
            color = Color.Black.copy(alpha = alpha1),
            topLeft = Offset(shadowCenter1.x - shadowWidth1 / 2f, shadowCenter1.y - shadowHeight1 / 2f),
            size = Size(shadowWidth1, shadowHeight1)
        )

        // Shadow under die 2, on the ground
        val shadowCenter2 = Offset(c2X, centerY + 10.dp.toPx() + moveY2 + 38.dp.toPx())
        val heightFactor2 = bHeight2 / 95.dp.toPx()
        val shadowWidth2 = 64.dp.toPx() * (1f + heightFactor2 * 0.45f)
        val shadowHeight2 = 28.dp.toPx() * (1f + heightFactor2 * 0.45f)
        val alpha2 = (0.55f * (1f - heightFactor2 * 0.55f)).coerceIn(0.12f, 0.65f)
        drawOval(
            color = Color.Black.copy(alpha = alpha2),
            topLeft = Offset(shadowCenter2.x - shadowWidth2 / 2f, shadowCenter2.y - shadowHeight2 / 2f),
            size = Size(shadowWidth2, shadowHeight2)
        )

        // Squared decay makes the tumble angles shrink fast near the end; at progress 0.5 the
        // factor is 0.25.
        val p1Sq = (1f - progress) * (1f - progress)
        val p2Sq = (1f - p2) * (1f - p2)

        // The base rotation turns the face to show toward the camera before the view tilt is
        // applied. Values outside 2..6 keep face 1 forward.
        val base1 = getBaseRotation(startFace1)
        val base2 = getBaseRotation(startFace2)
        // Angles are in radians. At progress 0, die 1 is turned by (36.46, 50.62, 26), many full
        // turns. At progress 1 it rests at (0.46, 0.62, 0), the same tilt drawArenaDie uses at
        // rest.
        val rotAxis1 = Triple(0.46f + p1Sq * 36f, 0.62f + p1Sq * 50f, p1Sq * 26f)
        val rotAxis2 = Triple(0.46f + p2Sq * 48f, -0.52f - p2Sq * 36f, -p2Sq * 30f)
        // Passed as draw3DCube's half size, so the cube edge is 68 dp.
        val cubeSize = 34.dp.toPx()

        // First die
        draw3DCube(c1X, c1Y, base1, rotAxis1, cubeSize, cameraDistance, Color(0xFF1E2530), Color(0xFFF59E0B), Color(0xFFFBBF24), Color(0xFF451A03), currentSides(sidesState), startFace1)

        // Second die
        draw3DCube(c2X, c2Y, base2, rotAxis2, cubeSize, cameraDistance, Color(0xFF881337), Color(0xFFFB7185), Color(0xFFFFFFFF), Color(0xFF3F000E), currentSides(sidesState), startFace2)

    } else if (diceCount(diceCountState) == 1) {
        // A single die defaults to 4 if no value is present. It is drawn larger, with higher
        // bounces and a wider wobble than the pair.
        val startFace = faceValues(faceState).getOrNull(0) ?: 4
        val bHeight = getBounceHeight(progress) * 105.dp.toPx()
        
        // Sideways wobble while the die bounces
        val moveX = sin(13f * progress) * (1f - progress) * 20.dp.toPx()
        val moveY = cos(11f * progress) * (1f - progress) * 14.dp.toPx()

        val cX = centerX + moveX
        val cY = centerY + 10.dp.toPx() + moveY - bHeight

        // Drop shadow on the ground
        val shadowCenter = Offset(cX, centerY + 10.dp.toPx() + moveY + 44.dp.toPx())
        // Same shadow scaling as the pair, measured against 105 dp.
        val heightFactor = bHeight / 105.dp.toPx()
        val shadowWidth = 76.dp.toPx() * (1f + heightFactor * 0.45f)
        val shadowHeight = 32.dp.toPx() * (1f + heightFactor * 0.45f)
        val shadowAlpha = (0.55f * (1f - heightFactor * 0.55f)).coerceIn(0.12f, 0.65f)
        drawOval(
            color = Color.Black.copy(alpha = shadowAlpha),
            topLeft = Offset(shadowCenter.x - shadowWidth / 2f, shadowCenter.y - shadowHeight / 2f),
            size = Size(shadowWidth, shadowHeight)
        )

        val pSq = (1f - progress) * (1f - progress)
        val base = getBaseRotation(startFace)
        // Decays like the pair's tumble with larger multipliers, and rests at the same (0.46,
        // 0.62, 0) tilt.
        val rotAxis = Triple(0.46f + pSq * 42f, 0.62f + pSq * 54f, pSq * 30f)

        draw3DCube(
            cX, cY, base, rotAxis, 42.dp.toPx(), cameraDistance,
            Color(0xFF1E2530), Color(0xFFF59E0B), Color(0xFFFBBF24), Color(0xFF451A03),
            currentSides(sidesState), startFace
        )
    } else {
        // Any other dice count: dice laid out in a row
        val diceSize = 26.dp.toPx()
        val diceSpacing = 58.dp.toPx()
        // Centres the row. For three dice, startX is centre - 58 dp, so the dice sit at -58, 0 and
        // +58 dp from the centre.
        val startX = centerX - (diceCount(diceCountState) - 1) * diceSpacing / 2f

        faceValues(faceState).forEachIndexed { index, outFace ->
            val p = (progress - 0.04f * index).coerceIn(0f, 1f)
            val bHeight = getBounceHeight(p) * 85.dp.toPx()

            // Per-die wobble, staggered by index
            val moveX = sin((12f + index) * p) * (1f - p) * 18.dp.toPx()
            val moveY = cos((10f + index) * p) * (1f - p) * 12.dp.toPx()

            val dX = startX + index * diceSpacing + moveX
            val dY = centerY + 10.dp.toPx() + moveY - bHeight

            // Smaller drop shadow on the ground
            val shadowCenter = Offset(dX, centerY + 10.dp.toPx() + moveY + 30.dp.toPx())
            val heightFactor = bHeight / 85.dp.toPx()
            val shadowWidth = 50.dp.toPx() * (1f + heightFactor * 0.45f)
            val shadowHeight = 22.dp.toPx() * (1f + heightFactor * 0.45f)
            val shadowAlpha = (0.5f * (1f - heightFactor * 0.55f)).coerceIn(0.12f, 0.6f)
            drawOval(
                color = Color.Black.copy(alpha = shadowAlpha),
                topLeft = Offset(shadowCenter.x - shadowWidth / 2f, shadowCenter.y - shadowHeight / 2f),
                size = Size(shadowWidth, shadowHeight)
            )

            val pSq = (1f - p) * (1f - p)
            val base = getBaseRotation(outFace)

            // Alternate the tumble direction
            val dir = if (index % 2 == 0) 1f else -1f
            // dir flips the sign of the Y tumble for odd indices, so neighbouring dice spin
            // opposite ways. At rest, rot is (0.46, ±0.6, 0).
            val rot = Triple(0.46f + pSq * 36f, 0.6f * dir + pSq * 44f * dir, pSq * 24f)

            // The colours also alternate by index: even dice use the first palette and odd dice
            // the second.
            if (index % 2 == 0) {
                draw3DCube(dX, dY, base, rot, diceSize, cameraDistance, Color(0xFF1E2530), Color(0xFFF59E0B), Color(0xFFFBBF24), Color(0xFF451A03), currentSides(sidesState), outFace)
            } else {
                draw3DCube(dX, dY, base, rot, diceSize, cameraDistance, Color(0xFF881337), Color(0xFFFB7185), Color(0xFFFFFFFF), Color(0xFF3F000E), currentSides(sidesState), outFace)
            }
        }
    }
}

/**
 * Draws one cube as shaded polygons. Every point goes through the base rotation, then the view
 * rotation, then a perspective divide by camDist / (camDist + z) around (centerX, centerY).
 * halfSize is the distance from the centre to each face. When sides is 6 the visible faces get
 * pips; otherwise only face 1 gets polyValue as text.
 */
private fun DrawScope.draw3DCube(
    centerX: Float,
    centerY: Float,
    baseRotation: Triple<Float, Float, Float>, // Local cube rotation
    viewRotation: Triple<Float, Float, Float>, // View orientation
    halfSize: Float,
    camDist: Float,
    baseColor: Color,
    bevelColor: Color,
    pipColor: Color,
    pipShadowColor: Color,
    sides: Int,
    polyValue: Int
) {
    // The faces are rebuilt on each call, sized to halfSize.
    val cubeFaces = createCubeFaces(halfSize)

    // Lighting calculation (fixed global light source)
    val lightDir = Point3D(-0.4f, -0.8f, -0.6f)
    // The length of the light vector is sqrt(0.16 + 0.64 + 0.36) = sqrt(1.16), about 1.077.
    // Dividing by it makes the vector unit length, so the dot product below is a cosine.
    val lightMag = kotlin.math.sqrt(lightDir.x * lightDir.x + lightDir.y * lightDir.y + lightDir.z * lightDir.z)
    val normLightDir = Point3D(lightDir.x / lightMag, lightDir.y / lightMag, lightDir.z / lightMag)

    // Keeps each face's results together, so the visibility filter and the depth sort can work on
    // whole faces.
    data class TransformedFace(
        val def: DieFaceDef,
        val rotCenter: Point3D,
        val rotNormal: Point3D,
        val screenVerts: List<Offset>,
        val screenCenter: Offset,
        val projScale: Float,
        val isVisible: Boolean
    )

    val transformedFaces = mutableListOf<TransformedFace>()

    for (faceDef in cubeFaces) {
        // First: Local rotate to match spinning state
        val localRotCenter = rotatePoint(faceDef.center, baseRotation.first, baseRotation.second, baseRotation.third)
        val localRotNormal = rotatePoint(faceDef.normal, baseRotation.first, baseRotation.second, baseRotation.third)

        // Second: World View rotate
        val worldRotCenter = rotatePoint(localRotCenter, viewRotation.first, viewRotation.second, viewRotation.third)
        val worldRotNormal = rotatePoint(localRotNormal, viewRotation.first, viewRotation.second, viewRotation.third)

        // Rotate and project the face vertices
        val finalVertices = faceDef.vertices.map { v ->
            val lv = rotatePoint(v, baseRotation.first, baseRotation.second, baseRotation.third)
            val fv = rotatePoint(lv, viewRotation.first, viewRotation.second, viewRotation.third)
            // Perspective projection of vertex
            val scale = camDist / (camDist + fv.z)
            // Depth 0 keeps scale 1, and points with positive z, which are farther away, shrink.
            // With camDist 480 and z 34 the scale is 480 / 514, about 0.93.
            Offset(centerX + fv.x * scale, centerY + fv.y * scale)
        }

        // Center projection
        val centerScale = camDist / (camDist + worldRotCenter.z)
        // Non-D6 text is written at this projected centre, and centerScale also sizes the strokes,
        // pips and text.
        val screenCenter = Offset(centerX + worldRotCenter.x * centerScale, centerY + worldRotCenter.y * centerScale)

        // The camera looks along +Z, so a face is visible when its normal points toward negative Z
        val isFront = worldRotNormal.z < 0f

        transformedFaces.add(
            TransformedFace(faceDef, worldRotCenter, worldRotNormal, finalVertices, screenCenter, centerScale, isFront)
        )
    }

    // Sort faces by depth (larger Z is farther away and painted first, smaller Z painted last on top)
    val sortedFaces = transformedFaces.filter { it.isVisible }.sortedByDescending { it.rotCenter.z }

    for (drawFace in sortedFaces) {
        // Shading calculation
        val dot = drawFace.rotNormal.x * normLightDir.x + drawFace.rotNormal.y * normLightDir.y + drawFace.rotNormal.z * normLightDir.z
        // Faces turned away from the light are held at 0.2 instead of going dark or negative.
        val intensity = dot.coerceIn(0.2f, 1.0f)

        // Edge inset "Bevel" effect weight (calculated based on angle to camera)
        val angleWeight = (-drawFace.rotNormal.z).coerceIn(0f, 1f)
        val bevelBrightness = angleWeight * angleWeight * angleWeight * 0.35f // Brighten faces turned toward the camera

        // 1. Draw outer solid face
        val path = Path().apply {
            // The closed polygon runs through the four projected corners in createCubeFaces'
            // order, which goes round the face.
            moveTo(drawFace.screenVerts[0].x, drawFace.screenVerts[0].y)
            for (index in 1 until drawFace.screenVerts.size) {
                lineTo(drawFace.screenVerts[index].x, drawFace.screenVerts[index].y)
            }
            close()
        }

        // Each channel is scaled by the light, raised by the bevel term and clamped to 0..1. Alpha
        // is forced opaque, so faces hide whatever lies behind them.
        val shadedColor = Color(
            red = (baseColor.red * intensity + bevelBrightness).coerceIn(0f, 1f),
            green = (baseColor.green * intensity + bevelBrightness).coerceIn(0f, 1f),
            blue = (baseColor.blue * intensity + bevelBrightness).coerceIn(0f, 1f),
            alpha = 1f
        )

        drawPath(path, color = shadedColor)

        // 2. Draw beveled outline
        val innerStrokeColor = Color(
            red = (bevelColor.red * intensity + bevelBrightness).coerceIn(0f, 1f),
            green = (bevelColor.green * intensity + bevelBrightness).coerceIn(0f, 1f),
            blue = (bevelColor.blue * intensity + bevelBrightness).coerceIn(0f, 1f),
            alpha = 0.9f
        )
        // The stroke width follows projScale, 2.4 px at scale 1, so edges get thinner on faces
        // whose projected scale is smaller.
        drawPath(
            path,
            color = innerStrokeColor,
            style = Stroke(width = drawFace.projScale * 2.4f)
        )

        // 3. Draw value representations
        if (sides == 6) {
            // Draw dots for D6
            val offsets = getPipOffsets(drawFace.def.faceId)
            // Pip layouts come from the physical faceId. Because getBaseRotation turns the face
            // whose number equals the value toward the camera, the front face shows that many
            // pips. The radius is 4.2 px at scale 1 for a half size of 34 and grows with the cube.
            val basePipRadius = drawFace.projScale * 4.2f * (halfSize / 34f) // Scale based on die
            // The pip step is 0.62 of the half size, so the outer pips sit 62% of the way from the
            // face centre to its edge.
            val spacing = halfSize * 0.62f

            // Pips are placed in the face's local u/v frame and pushed through the same two
            // rotations and the same projection as the vertices, so they stay on the face as it
            // turns.
            for (offsetPair in offsets) {
                // Compute 3D position of pip
                val localPipPos = Point3D(
                    x = drawFace.def.center.x + drawFace.def.uAxis.x * (offsetPair.first * spacing) + drawFace.def.vAxis.x * (offsetPair.second * spacing),
                    y = drawFace.def.center.y + drawFace.def.uAxis.y * (offsetPair.first * spacing) + drawFace.def.vAxis.y * (offsetPair.second * spacing),
                    z = drawFace.def.center.z + drawFace.def.uAxis.z * (offsetPair.first * spacing) + drawFace.def.vAxis.z * (offsetPair.second * spacing)
                )

                val localRotPipPos = rotatePoint(localPipPos, baseRotation.first, baseRotation.second, baseRotation.third)
                val worldRotPipPos = rotatePoint(localRotPipPos, viewRotation.first, viewRotation.second, viewRotation.third)

                // Each pip gets its own perspective scale, which also sets how far its shadow and
                // highlight are offset.
                val pipScale = camDist / (camDist + worldRotPipPos.z)
                val pipCenter = Offset(
                    centerX + worldRotPipPos.x * pipScale,
                    centerY + worldRotPipPos.y * pipScale
                )

                // Shadow pip
                drawCircle(
                    color = pipShadowColor,
                    radius = basePipRadius + 1.2f * pipScale,
                    center = Offset(pipCenter.x - 0.8f * pipScale, pipCenter.y - 0.8f * pipScale)
                )
                // Colored pip
                drawCircle(
                    color = pipColor,
                    radius = basePipRadius,
                    center = pipCenter
                )
                // Highlight pip
                drawCircle(
                    color = Color.White.copy(alpha = 0.75f),
                    radius = basePipRadius * 0.38f,
                    center = Offset(pipCenter.x + 0.8f * pipScale, pipCenter.y + 0.8f * pipScale)
                )
            }
        } else {
            // Draw the rolled value on face 1 using the native canvas
            if (drawFace.def.faceId == 1) {
                // Only face 1 gets text, and drawArenaDie turns face 1 to the camera for any side
                // count other than 6. The paint is built for each face drawn, and its size scales
                // with projScale and the cube: 24 px at scale 1 and half size 34.
                val paint = android.graphics.Paint().apply {
                    color = android.graphics.Color.argb(255, 253, 230, 138) // Custom gold-ish tint
                    textSize = 24f * drawFace.projScale * (halfSize / 34f)
                    textAlign = android.graphics.Paint.Align.CENTER
                    typeface = android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD)
                    // Adds a black shadow blurred by radius 4 and shifted 2 px right and 2 px down
                    // behind the glyphs.
                    setShadowLayer(4f, 2f, 2f, android.graphics.Color.BLACK)
                }
                // Drawn on the platform canvas flat in screen space, not rotated with the face.
                // drawText's y is the baseline, so adding 0.35 of the text size lowers the digits
                // until they sit roughly centred on the projected face centre.
                drawContext.canvas.nativeCanvas.drawText(
                    polyValue.toString(),
                    drawFace.screenCenter.x,
                    (drawFace.screenCenter.y + paint.textSize * 0.35f),
                    paint
                )
            }
        }
    }
}

// Height of a die bouncing three times with decaying peaks, for t running from 0 to 1
private fun getBounceHeight(t: Float): Float {
    // The first arc covers t from 0 to 0.4. 4f(1 - f) is 0 at both ends and 1 at f = 0.5, so the
    // peak height is 1 at t = 0.2.
    if (t < 0.4f) {
        val f = t / 0.4f
        return 4f * f * (1f - f) * 1f
    }
    // The second arc covers t from 0.4 to 0.7 and peaks at 0.42 at t = 0.55.
    if (t < 0.7f) {
        val f = (t - 0.4f) / 0.3f
        return 4f * f * (1f - f) * 0.42f
    }
    // The third arc covers t from 0.7 to 0.92 and peaks at 0.14 at t = 0.81. Each arc starts and
    // ends at 0, so the curve has no jumps.
    if (t < 0.92f) {
        val f = (t - 0.7f) / 0.22f
        return 4f * f * (1f - f) * 0.14f
    }
    // From t = 0.92 on, the die rests. A negative t would fall into the first arc and give a
    // negative height; the callers in drawDiceScene keep t within 0..1.
    return 0f
}

/**
 * vertices go round the face in order, and normal is the outward unit normal. center lies at
 * normal times the half size. uAxis and vAxis are unit vectors in the face plane, used to place
 * pips.
 */
private data class DieFaceDef(val faceId: Int, val vertices: List<Point3D>, val normal: Point3D, val center: Point3D, val uAxis: Point3D, val vAxis: Point3D)

/**
 * After projection, positive x maps to the right and positive y downward on screen; positive z
 * points away from the camera.
 */
private data class Point3D(val x: Float, val y: Float, val z: Float)

// Rotates p about the X axis, then Y, then Z; angles in radians.
private fun rotatePoint(p: Point3D, ax: Float, ay: Float, az: Float): Point3D {
    /**
     * X-axis rotation: x is unchanged while y and z turn by ax. For example, (0, -1, 0) with ax =
     * pi/2 gives y1 = 0 and z1 = -1, facing the camera.
     */
    val y1 = p.y * cos(ax) - p.z * sin(ax)
    val z1 = p.y * sin(ax) + p.z * cos(ax)
    /**
     * The Y-axis rotation uses the already rotated z1, which is what makes the order X first, then
     * Y.
     */
    val x2 = p.x * cos(ay) + z1 * sin(ay)
    val z2 = -p.x * sin(ay) + z1 * cos(ay)
    /**
     * The Z-axis rotation mixes x2 and y1, and z2 passes through unchanged.
     */
    return Point3D(x2 * cos(az) - y1 * sin(az), x2 * sin(az) + y1 * cos(az), z2)
}

// Six faces of a cube centred on the origin; opposite faces sum to 7 and face 1 looks at the camera (-Z).
private fun createCubeFaces(halfSize: Float): List<DieFaceDef> =
    listOf(
        1 to Point3D(0f, 0f, -1f), 6 to Point3D(0f, 0f, 1f),
        2 to Point3D(1f, 0f, 0f), 5 to Point3D(-1f, 0f, 0f),
        3 to Point3D(0f, -1f, 0f), 4 to Point3D(0f, 1f, 0f)
    ).map { (id, n) ->
        val u = if (n.x != 0f) Point3D(0f, 0f, 1f) else Point3D(1f, 0f, 0f)
        // v = n x u, so u and v span the face plane.
        val v = Point3D(n.y * u.z - n.z * u.y, n.z * u.x - n.x * u.z, n.x * u.y - n.y * u.x)
        // The corner at (a, b) in u/v units is n times halfSize plus a and b along u and v. So
        // (±1, ±1) are the square's corners and (0, 0) is its centre. For face 1, n = (0, 0, -1)
        // and u = (1, 0, 0), and v works out to (0, -1, 0).
        fun corner(a: Float, b: Float) = Point3D(
            (n.x + u.x * a + v.x * b) * halfSize,
            (n.y + u.y * a + v.y * b) * halfSize,
            (n.z + u.z * a + v.z * b) * halfSize
        )
        // The corners are listed as (-1,-1), (1,-1), (1,1), (-1,1), which goes round the square;
        // the path in draw3DCube relies on that order.
        DieFaceDef(id, listOf(corner(-1f, -1f), corner(1f, -1f), corner(1f, 1f), corner(-1f, 1f)), n, corner(0f, 0f), u, v)
    }

// Standard pip layouts, in units of the pip spacing along the face's u and v axes.
private fun getPipOffsets(faceId: Int): List<Pair<Float, Float>> = when (faceId) {
    1 -> listOf(0f to 0f)
    2 -> listOf(-1f to -1f, 1f to 1f)
    // Two and three use the same diagonal, with three adding the centre pip.
    3 -> listOf(-1f to -1f, 0f to 0f, 1f to 1f)
    4 -> listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)
    5 -> listOf(-1f to -1f, 1f to -1f, 0f to 0f, -1f to 1f, 1f to 1f)
    // Six is two columns of three, at u = -1 and u = +1. Any id outside 1..6 gets no pips.
    6 -> listOf(-1f to -1f, -1f to 0f, -1f to 1f, 1f to -1f, 1f to 0f, 1f to 1f)
    else -> emptyList()
}

// Rotation (same order as rotatePoint) that turns the given face towards the camera.
private fun getBaseRotation(face: Int): Triple<Float, Float, Float> {
    // A quarter turn in radians.
    val half = (PI / 2).toFloat()
    // Face 1 and any value outside 2..6, such as 7 on a D8, get no rotation, which leaves face 1
    // toward the camera.
    return when (face) {
        // A half turn about X brings face 6 from +Z to -Z.
        6 -> Triple(PI.toFloat(), 0f, 0f)
        // Quarter turns about Y bring faces 2 and 5 round from +X and -X to -Z.
        2 -> Triple(0f, half, 0f)
        5 -> Triple(0f, -half, 0f)
        // Face 3's normal (0, -1, 0), turned by pi/2 about X, becomes (0, 0, -1), toward the
        // camera. Face 4 uses the opposite quarter turn.
        3 -> Triple(half, 0f, 0f)
        4 -> Triple(-half, 0f, 0f)
        else -> Triple(0f, 0f, 0f)
    }
}

/**
 * Plain reads and writes of the holders, used by the helpers above.
 */
private fun diceCount(state: MutableIntState): Int = state.intValue
private fun currentSides(state: MutableIntState): Int = state.intValue
private fun faceValues(state: MutableState<List<Int>>): List<Int> = state.value
private fun setDiceCount(state: MutableIntState, value: Int) { state.intValue = value }
private fun setModifierValue(state: MutableIntState, value: Int) { state.intValue = value }
private fun setCustomMin(state: MutableIntState, value: Int) { state.intValue = value }
private fun setCustomMax(state: MutableIntState, value: Int) { state.intValue = value }
private fun setCustomResult(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setCurrentDiceResults(state: MutableState<List<Int>>, value: List<Int>) { state.value = value }
/**
 * Passes both arguments straight to playRollSound, and the vibrator may be null here.
 */
private suspend fun rollDiceFeedback(toneGenerator: ToneGenerator?, vibrator: Vibrator?) = playRollSound(toneGenerator, vibrator)

// One die of the arena: the shown face turned to the camera under the fixed tilt, plus the spin
// angle (degrees, whole turns at rest) while it tumbles.
private fun DrawScope.drawArenaDie(
    centerX: Float,
    centerY: Float,
    size: Float,
    sides: Int,
    value: Int,
    rotationAngle: Float,
    isTumbling: Boolean
) {
    // Converts degrees to radians. The resting 720 degrees becomes 4 pi, a whole number of turns,
    // so the tilt at rest equals (0.46, 0.62, 0), as in drawDiceScene.
    val spin = (rotationAngle * PI / 180.0).toFloat()
    // For a D6 the rolled face turns to the camera; any other side count keeps face 1 forward,
    // which is where draw3DCube writes the value. size is halved to give the cube's half size. The
    // z spin, half the X and Y spin, applies only while tumbling.
    draw3DCube(
        centerX, centerY, getBaseRotation(if (sides == 6) value else 1),
        Triple(0.46f + spin, 0.62f + spin, if (isTumbling) spin / 2f else 0f), size / 2f, 480.dp.toPx(),
        Color(0xFF1E2530), Color(0xFFF59E0B), Color(0xFFFBBF24), Color(0xFF451A03), sides, value
    )
}
