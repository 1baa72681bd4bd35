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

data class FacetParticle(
    val angle: Float,
    val dist: Float,
    val radius: Float,
    val color: Color,
    val speedAngleVelocity: Float,
    val speedDistVelocity: Float
)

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
 * The total field is the sum of the values plus the modifier. The modifier is stored separately
 * only for reference.
 */
data class RollResult(
    val values: List<Int>,
    val sides: Int,
    val total: Int,
    val timestamp: Long,
    val modifier: Int = 0
)

/**
 * This screen runs a dice roller with an animated arena and a min/max random number mode. Both
 * share one roll animation and one isRolling guard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiceRollTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    /**
     * From API 31 the vibrator comes from VibratorManager; older versions use the deprecated
     * service. Safe casts leave this null when no vibrator service is available, and every later
     * use is null-safe.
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
     * The ToneGenerator constructor can throw when audio resources are unavailable. A null here
     * simply turns off the beep. The volume of 70 is on the 0 to 100 scale.
     */
    val generator = remember {
        try {
            ToneGenerator(AudioManager.STREAM_SYSTEM, 70)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The tone generator holds a native audio resource, so it is released when this screen leaves
     * composition.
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
     * Changing the die type does not re-roll. Shown values keep their old range until the next
     * roll.
     */
    var diceSides by remember { mutableIntStateOf(6) }
    var diceCount by remember { mutableIntStateOf(2) }
    var diceModifier by remember { mutableIntStateOf(0) }
    
    var isRolling by remember { mutableStateOf(false) }
    /**
     * The initial values match the initial count of 2, so the first frame has one value per die.
     */
    var rolledValues by remember { mutableStateOf<List<Int>>(listOf(3, 5)) }
    val rollHistory = remember { mutableStateListOf<RollResult>() }
    /**
     * The animation starts at 1, the rest state, so the first frame shows the dice settled with no
     * bounce.
     */
    val rollAnimation = remember { Animatable(1f) }
    // true: random number generator, false: dice arena
    var rngMode by remember { mutableStateOf(false) }

    // Random Generator States
    var rngMin by remember { mutableIntStateOf(1) }
    var rngMax by remember { mutableIntStateOf(100) }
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
                    Text(
                        if (rngMode) "3D RANDOM NUMBER GENERATOR" else "3D CASINO PRECISION DICE ARENA",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            
            IconButton(onClick = {
                rngMode = !rngMode
            }) {
                Icon(
                    imageVector = if (!rngMode) Icons.Default.Casino else Icons.Default.AutoAwesome,
                    contentDescription = "Toggle Tools",
                    tint = SurvivalAmber
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Switching mode only swaps which controls are shown. All dice and random generator state
        // stays remembered across toggles.
        if (!rngMode) {
            // Dice type selector
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                val diceTypes = listOf(4, 6, 8, 10, 12, 20)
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
                    // Only 1 to 4 dice can be picked, which keeps the row of dice inside the arena
                    // width.
                    listOf(1, 2, 3, 4).forEach { count ->
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 3.dp)
                                .size(30.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (diceCount == count) SurvivalAmber else TacticalSurfaceVariant)
                                .border(1.dp, if (diceCount == count) Color(0xFFFDE68A) else TacticalBorder, RoundedCornerShape(6.dp))
                                .clickable {
                                    diceCount = count
                                    // Changing the count re-rolls at once so that rolledValues
                                    // always holds one value per die. These values are not added
                                    // to the history; only real rolls are.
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
                    IconButton(
                        onClick = { diceModifier-- },
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(Icons.Default.Remove, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
                    }
                    Text(
                        text = if (diceModifier >= 0) "+$diceModifier" else "$diceModifier",
                        color = SurvivalAmber,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    IconButton(
                        onClick = { diceModifier++ },
                        modifier = Modifier.size(28.dp)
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
                OutlinedTextField(
                    value = rngMin.toString(),
                    onValueChange = { rngMin = it.toIntOrNull() ?: 1 },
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
                OutlinedTextField(
                    value = rngMax.toString(),
                    onValueChange = { rngMax = it.toIntOrNull() ?: 100 },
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
                    // The isRolling flag lets only one roll coroutine run at a time. Taps during a
                    // roll are ignored, which keeps the animation from being restarted midway and
                    // stops history entries from piling up. This handler must stay identical to
                    // the one on the roll button below.
                    if (!isRolling) {
                        isRolling = true
                        coroutineScope.launch {
                            try {
                                // The beep starts before the animation so it plays with the start
                                // of the tumble. A failure here must not stop the roll.
                                generator?.startTone(ToneGenerator.TONE_PROP_BEEP, 60)
                            } catch (e: Exception) {
                                // Sound is optional
                            }
                            // Snapping back to 0 before animating restarts the tumble from the
                            // beginning every time. The new result is only picked after the 900 ms
                            // animation finishes, so the dice keep showing the previous values
                            // while they spin.
                            rollAnimation.snapTo(0f)
                            rollAnimation.animateTo(1f, tween(durationMillis = 900))
                            if (rngMode) {
                                // The range is built from the smaller and larger value so that a
                                // reversed input still works. For example, min 50 and max 10 draws
                                // from 10..50 instead of failing on an empty range. Equal bounds
                                // always give that one value.
                                rngResult = (minOf(rngMin, rngMax)..maxOf(rngMin, rngMax)).random()
                            } else {
                                val values = List(diceCount) { (1..diceSides).random() }
                                rolledValues = values
                                // Inserting at index 0 keeps the history newest-first, which is
                                // the order the list below shows it in.
                                rollHistory.add(
                                    0,
                                    RollResult(values, diceSides, values.sum() + diceModifier, System.currentTimeMillis(), diceModifier)
                                )
                            }
                            // VibrationEffect exists only from API 26. Older devices use the
                            // deprecated duration-only call with the same 40 ms.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
                            } else {
                                @Suppress("DEPRECATION")
                                vibrator?.vibrate(40)
                            }
                            // The flag is cleared only after the result and haptic feedback are
                            // applied, which re-enables both roll triggers.
                            isRolling = false
                        }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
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
                    // The range is shown as typed, even when min is larger than max; the draw
                    // itself uses the ordered range.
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
                    // The canvas is redrawn on every animation frame because it reads
                    // rollAnimation.value.
                    val canvasW = size.width
                    val canvasH = size.height
                    // Canvas sizes are in pixels, not dp, so the 20 px padding and 70 px dice look
                    // smaller on denser screens.
                    val padding = 20f
                    
                    val arenaW = canvasW - padding * 2
                    val arenaH = canvasH - padding * 2
                    
                    val progress = rollAnimation.value
                    // The bounce is zero at progress 0 and at progress 1, and decays in between.
                    // At progress 0.125 it is sin(pi/2) * 0.875 * 0.15, about 0.131. Because it
                    // ends at zero, the dice always come to rest on the centre line.
                    val bounceFunc = kotlin.math.sin(progress * Math.PI.toFloat() * 4) * (1f - progress) * 0.15f

                    // High contrast shadows
                    for (i in 0 until minOf(diceCount, rolledValues.size)) {
                        // Dice are spaced evenly across the inner arena by the number of values.
                        // With an inner width of 600 px and 2 values, the centres land at 200 and
                        // 400, each plus the 20 px padding.
                        val offX = padding + (arenaW / (rolledValues.size + 1)) * (i + 1)
                        val offY = padding + arenaH / 2
                        
                        val currentOffX = offX
                        // The vertical lift multiplies a second sine by the bounce and 160 px. At
                        // rest the bounce is 0, so currentOffY equals offY.
                        val currentOffY = offY - (kotlin.math.sin(progress * 10f) * bounceFunc * 160f)
                        
                        // The shadow is placed from offY, not currentOffY, so it stays on the
                        // floor while the die above it rises and falls.
                        drawOval(
                            brush = Brush.radialGradient(
                                colors = listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent),
                                center = Offset(offX, offY + 60f),
                                radius = 70f
                            ),
                            topLeft = Offset(offX - 60f, offY + 45f),
                            size = Size(120f, 30f)
                        )

                        val diceSize = 70f
                        // Spin is only added while the Animatable is running. Outside a roll,
                        // every die shares the same base angle.
                        val spinVelocity = if (rollAnimation.isRunning) ((1f - progress) * 12f) else 0f
                        // Once the animation stops, spinVelocity is 0 and progress is 1, so the
                        // angle is exactly 720 degrees, a whole number of turns. While running,
                        // each die gets an extra offset of i * 45 degrees scaled by the remaining
                        // spin, so the dice do not turn in lockstep.
                        val angle = (progress * 360f * 2f) + spinVelocity * i * 45f
                        val value = rolledValues[i]

                        drawDleFacet(
                            centerX = currentOffX,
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
                    val d1 = rolledValues[0]
                    // Values 1 and 6 get named labels whatever the die type. Any other pair shows
                    // the doubled sum; for example, two 4s read "HARD 8".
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
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The separate die readouts appear only with two or more dice. getOrNull with a
                // fallback of 1 avoids an index error if the list is shorter.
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
                        Text(
                            if (diceModifier != 0) "TOTAL (+MOD)" else "TOTAL",
                            color = Color.Gray,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace
                        )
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
                    // Same flow as the arena tap handler: guard, beep, animate, then pick the
                    // result, vibrate and clear the flag. Both copies must change together or
                    // tapping the arena and pressing the button will behave differently.
                    isRolling = true
                    coroutineScope.launch {
                        try {
                            generator?.startTone(ToneGenerator.TONE_PROP_BEEP, 60)
                        } catch (e: Exception) {
                            // Sound is optional
                        }
                        rollAnimation.snapTo(0f)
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
                        isRolling = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !isRolling,
            color = SurvivalAmber,
            borderColor = Color(0xFFFDE68A),
            glowColor = Color(0xFFB45309)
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
            Spacer(modifier = Modifier.height(8.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 84.dp),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                // The card caps its height at 84 dp, so a longer history scrolls inside this list
                // instead of pushing the layout down.
                LazyColumn(modifier = Modifier.padding(8.dp)) {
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
