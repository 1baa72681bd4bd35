/*
 * Renders a full-screen coin-flip tool in Jetpack Compose: a canvas-drawn coin that spins, rises
 * and scales when tapped, a result card, a flip button, running heads, tails and total counts with
 * percentages, and a row of recent outcomes. One onFlip lambda drives the flip. It picks the
 * outcome first, animates three Animatable values in parallel, and then writes the outcome into
 * the remembered state that the result card, statistics and history read. The isFlipping flag is
 * the shared lock: it is set at the start and cleared once the rotation settles, and it also
 * disables the coin tap and switches the status labels. Device vibration and a short tone follow
 * each flip, and any failure there is swallowed.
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
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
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
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import androidx.compose.material.icons.automirrored.filled.ArrowBack

// Piecewise bounce curve exposed as a compose Easing function
val BounceInterpolatorEasing = Easing { x ->
    val x2 = x * 1.1226f
    // The 0..1 input is stretched by 1.1226 and falls into one of four segments. Each segment is
    // the parabola 8t² measured from a segment centre and raised by a floor of 0, 0.7, 0.9 or
    // 0.95, and neighbouring segments meet at about 1.0. Example: x = 1 gives x2 = 1.1226, which
    // takes the last branch with t = 0.0791, so 8t² ≈ 0.050 and the output ≈ 1.0. At x = 0 the
    // output is 0.
    when {
        x2 < 0.3535f -> bounce(x2)
        x2 < 0.7408f -> bounce(x2 - 0.5471f) + 0.7f
        x2 < 0.9644f -> bounce(x2 - 0.8526f) + 0.9f
        else -> bounce(x2 - 1.0435f) + 0.95f
    }
}

/**
 * A plain parabola 8t² that is symmetric in t, so points before and after a segment centre give
 * the same value. That is what makes each segment dip to its floor and rise back.
 */
private fun bounce(t: Float): Float = t * t * 8f

/**
 * Takes a modifier for the root Column and an onBack callback for the header arrow. All state
 * lives in remember calls here, so it survives recomposition but starts fresh when the composable
 * leaves composition.
 */
@Composable
fun CoinFlipTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // The context is captured by the remember blocks below to reach the vibrator and audio
    // services.
    val context = LocalContext.current
    // The scope is tied to this composable's lifetime, so the coroutine launched by onFlip is
    // cancelled if the tool leaves composition mid-flip.
    val scope = rememberCoroutineScope()

    // Physical device Vibrator & ToneGenerator feedback management
    val vibrator = remember {
        // On API 31 and above the vibrator is VibratorManager's default one; older devices use
        // VIBRATOR_SERVICE. Both paths use as? casts, so a missing service leaves vibrator null
        // and the later ?. calls simply do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    val toneGenerator = remember {
        try {
            // Creates a tone generator on the system stream at volume 70 of its 0–100 range.
            // Construction can throw when no generator is available; in that case toneGenerator
            // stays null and no tone is played.
            ToneGenerator(AudioManager.STREAM_SYSTEM, 70)
        } catch (e: Exception) {
            null
        }
    }

    // Keyed on Unit, so it is set up once. onDispose releases the generator's native resources
    // when the tool leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            toneGenerator?.release()
        }
    }

    // State engines
    val currentSide = remember { mutableStateOf(CoinSide.HEADS) }
    // This flag is read by the guard in onFlip, the coin's clickable, the flip button label and
    // the result card.
    val isFlipping = remember { mutableStateOf(false) }
    // Coin angle in degrees around the Y axis. Between flips it is held at 0 for heads or 180 for
    // tails.
    val flipRotation = remember { Animatable(0f) }
    // Scale of the coin: 1 at rest and 1.15 at the peak of a flip.
    val scaleAnim = remember { Animatable(1f) }
    // Coin height in abstract units, from 0 on the ground to 120 at the apex. Both the coin's
    // translation and the ground shadow are derived from it.
    val altitudeAnim = remember { Animatable(0f) }

    // Tracking statistics
    val headsCount = remember { mutableIntStateOf(0) }
    val tailsCount = remember { mutableIntStateOf(0) }
    // Null before the first flip and after a reset, so the next outcome always starts a fresh
    // streak of 1.
    val currentStreakSide = remember { mutableStateOf<CoinSide?>(null) }
    val currentStreakCount = remember { mutableIntStateOf(0) }
    // Outcomes are stored newest first. Every flip is kept until reset, but the display shows only
    // the first 20.
    val flipHistory = remember { mutableStateListOf<CoinSide>() }

    // Logic processing
    val onFlip: () -> Unit = {
        if (!isFlipping.value) {
            // Set before anything is launched, so a second tap arriving before the flip ends falls
            // through the guard above.
            isFlipping.value = true
            // The outcome is decided before any animation starts; the spin is then aimed so it
            // stops on that face.
            val nextOutcome = if (Random.nextBoolean()) CoinSide.HEADS else CoinSide.TAILS

            // Physical characteristics configuration
            val fullTurns = Random.nextInt(4, 7)
            // nextInt(4, 7) excludes 7, so fullTurns is 4, 5 or 6. That gives 1440, 1800 or 2160
            // degrees.
            val degreesToSpin = fullTurns * 360f
            // Adding 180 leaves the back facing the viewer for tails; adding 0 leaves the front
            // facing for heads.
            val resultingOffset = if (nextOutcome == CoinSide.HEADS) 0f else 180f

            // Everything inside runs asynchronously, so onFlip returns at once while the flip
            // plays out.
            scope.launch {
                // Launch trajectory animations in parallel
                launch {
                    // Rise and fall of the coin
                    altitudeAnim.animateTo(
                        targetValue = 120f,
                        animationSpec = tween(380, easing = FastOutSlowInEasing)
                    )
                    // The rise takes 380 ms and the fall 620 ms, 1000 ms in total. This matches
                    // the rotation, so the coin lands as it stops turning.
                    altitudeAnim.animateTo(
                        targetValue = 0f,
                        animationSpec = tween(620, easing = FastOutSlowInEasing)
                    )
                }
                // Scale runs in its own child coroutine as well: 450 ms up and 550 ms down, also
                // 1000 ms. The parent moves on to the rotation without waiting for either child.
                launch {
                    // Upscale during the apex
                    scaleAnim.animateTo(
                        targetValue = 1.15f,
                        animationSpec = tween(450, easing = FastOutSlowInEasing)
                    )
                    scaleAnim.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(550, easing = FastOutSlowInEasing)
                    )
                }

                // Main coin 3D rotation
                val totalAngle = degreesToSpin + resultingOffset
                // animateTo suspends until the rotation ends, which holds back the result update
                // and stats below. Example: from a rest angle of 180, five turns and a heads
                // outcome give a target of 1800, a sweep of 1620 degrees.
                flipRotation.animateTo(
                    targetValue = totalAngle,
                    animationSpec = tween(
                        durationMillis = 1000,
                        easing = FastOutSlowInEasing
                    )
                )

                // Update side status once rotation settles
                currentSide.value = nextOutcome
                
                // Keep it mod 360 to keep things clean for next rotations
                flipRotation.snapTo(if (nextOutcome == CoinSide.HEADS) 0f else 180f)
                // The snap above puts the angle back to 0 or 180 with the same face showing, so
                // the next flip starts from a small angle instead of thousands of degrees. The
                // lock is released only after that snap.
                isFlipping.value = false

                // Statistics tracking
                if (nextOutcome == CoinSide.HEADS) {
                    // Exactly one counter rises per flip, so headsCount plus tailsCount equals the
                    // number of flips added to history since the last reset.
                    headsCount.intValue += 1
                } else {
                    tailsCount.intValue += 1
                }

                // The same side as the running streak extends it; a different side, or null after
                // a reset, restarts it at 1. Example: H, H, T gives counts 1, 2, then 1 with side
                // TAILS.
                if (currentStreakSide.value == nextOutcome) {
                    currentStreakCount.intValue += 1
                } else {
                    currentStreakSide.value = nextOutcome
                    currentStreakCount.intValue = 1
                }

                // Push to flip history logger
                flipHistory.add(0, nextOutcome)

                // Haptic & physical audio feedback response
                try {
                    // VibrationEffect exists from API 26, and older devices use the deprecated
                    // millisecond overload. Both vibrate for 55 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator?.vibrate(VibrationEffect.createOneShot(55, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator?.vibrate(55)
                    }
                    // Plays a 50 ms beep. Any exception from vibration or the tone is caught
                    // below, and the state updates have already run by this point.
                    toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP2, 50)
                } catch (e: Exception) {
                    // Feedback is optional; failures are ignored
                }
            }
        }
    }

    // The root column stacks the header, coin stage, result card, flip button, stats row and
    // recent history, all centred horizontally.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top Header with Back Button
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow only calls onBack; what happens next is up to the caller.
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                }
                Spacer(modifier = Modifier.width(4.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "FLIP A COIN",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "3D MINTED BULLION SIMULATOR",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // Reset button
            IconButton(
                onClick = {
                    headsCount.intValue = 0
                    tailsCount.intValue = 0
                    currentStreakSide.value = null
                    currentStreakCount.intValue = 0
                    flipHistory.clear()
                }
            ) {
                // This button's onClick zeroes both counters and the streak and clears the
                // history. It leaves currentSide and the coin angle alone, so the result card
                // still shows the last outcome. It is not gated by isFlipping, so a flip in
                // progress during a reset is counted afterwards as the first flip of the new
                // tally.
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = "Reset",
                    tint = Color.White
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Coin stage with its ground shadow
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp),
            contentAlignment = Alignment.Center
        ) {
            // Coin shadow plane modifier (shrinks as object gets higher)
            val shadowRatio = (1f - (altitudeAnim.value / 120f)).coerceIn(0.4f, 1f)
            // Shadow size and darkness both fall as the coin rises and are clamped. Example:
            // altitude 60 gives a ratio of 1 − 0.5 = 0.5 and an opacity of 0.6 − 0.4 = 0.2. At the
            // apex of 120 they would be 0 and −0.2, clamped to 0.4 and 0.15.
            val shadowOpacity = (0.6f - (altitudeAnim.value / 150f)).coerceIn(0.15f, 0.6f)
            // The shadow canvas is bottom-aligned in the stage and takes none of the coin's layer
            // transforms, so it stays on the ground while its size and opacity follow altitude.
            Canvas(
                modifier = Modifier
                    .size(width = 200.dp, height = 40.dp)
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp)
            ) {
                // The gradient runs from the clamped opacity at the centre to transparent at the
                // edge, giving a soft-edged shadow.
                val shadowBrush = Brush.radialGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = shadowOpacity),
                        Color.Transparent
                    )
                )
                // The oval is inset by half the unused fraction on each side so it stays centred.
                // On a W by H canvas at ratio 0.5, the oval is W/2 by H/2 with its top-left corner
                // at W/4, H/4.
                drawOval(
                    brush = shadowBrush,
                    topLeft = Offset(
                        x = size.width * (1f - shadowRatio) / 2f,
                        y = size.height * (1f - shadowRatio) / 2f
                    ),
                    size = Size(size.width * shadowRatio, size.height * shadowRatio)
                )
            }

            // Main 3D Flipping Coin structure
            val currentOrientation = flipRotation.value
            // graphicsLayer reads the Animatable values inside its block, so each animation frame
            // updates the layer transform. The click is disabled while isFlipping is true,
            // matching the guard in onFlip.
            Box(
                modifier = Modifier
                    .size(220.dp)
                    .graphicsLayer {
                        rotationY = flipRotation.value
                        scaleX = scaleAnim.value
                        scaleY = scaleAnim.value
                        // A negative translation lifts the coin. At the apex altitude of 120 it
                        // sits 240 pixels up, because layer translation is in pixels.
                        translationY = -altitudeAnim.value * 2f
                        // cameraDistance is in pixels, so scaling it by density keeps the same
                        // perspective depth across screen densities. A smaller distance would make
                        // the Y rotation look more distorted.
                        cameraDistance = 14f * density
                    }
                    .clickable(
                        enabled = !isFlipping.value,
                        onClick = onFlip
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Eval front vs back thresholds based on mod 360
                val mod = ((currentOrientation % 360f) + 360f) % 360f
                // The face is chosen from the angle read at composition: 0–90 and 270–360 show the
                // front, and anything between shows the back. The double modulo maps negative
                // angles into 0..360. Example: 1000 degrees mid-spin gives 280, so the front
                // shows; the tails rest angle of 180 shows the back. Exactly 90 and 270 count as
                // front.
                val isFront = (mod in 0f..90f) || (mod in 270f..360f)
                
                // The raw 3D representation
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Canvas units are pixels. The radius keeps a 6-pixel margin so the rim stays
                    // inside the box.
                    val center = Offset(size.width / 2f, size.height / 2f)
                    val radius = size.minDimension / 2f - 6f

                    // 1. Key antialiased outer edge metallic rim circle glow
                    val edgeBrush = Brush.sweepGradient(
                        0f to Color(0xFFFFE082), // light gold
                        0.25f to Color(0xFFB45309), // deep amber
                        0.5f to Color(0xFFFDE68A), // pale gold
                        0.75f to Color(0xFF78350F), // dark bronze
                        1f to Color(0xFFFFE082) // loops
                    )
                    // Layers are painted in order at shrinking radii, so each later circle covers
                    // the middle of the earlier ones. The rim is at radius, then the dark stroke
                    // at −4, the face at −8, rings at −14 and −20, mint dots at −26 and the inner
                    // plate at −34.
                    drawCircle(brush = edgeBrush, radius = radius, center = center)
                    
                    // Inner recessed dark cutoff line
                    drawCircle(
                        color = Color(0xFF451A03),
                        radius = radius - 4f,
                        center = center,
                        style = Stroke(width = 3f)
                    )

                    // 2. Beautiful antialiased inner face gradients based on Front/Back
                    val centralGradient = if (isFront) {
                        // Front and back use different four-stop palettes, and isFront picks one
                        // on every draw.
                        listOf(Color(0xFFFFFBEB), Color(0xFFFBBF24), Color(0xFFD97706), Color(0xFF78350F))
                    } else {
                        listOf(Color(0xFFFEF3C7), Color(0xFFF59E0B), Color(0xFFB45309), Color(0xFF451A03))
                    }
                    // The gradient centre is shifted up and left by a quarter of the radius, and
                    // its radius is 1.1 times the coin's. This puts the bright first stop toward
                    // the upper-left of the face.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = centralGradient,
                            center = Offset(center.x - radius * 0.25f, center.y - radius * 0.25f),
                            radius = radius * 1.1f
                        ),
                        radius = radius - 8f,
                        center = center
                    )

                    // 3. Realistic Shiny Mint Ring bands
                    // Outer rim ring (Cream color)
                    drawCircle(
                        color = Color(0xFFFFFBEB).copy(alpha = 0.35f),
                        radius = radius - 14f,
                        center = center,
                        style = Stroke(width = 1.5f)
                    )
                    // Middle rim ring (Bronze/Shadow)
                    drawCircle(
                        color = Color(0xFF78350F).copy(alpha = 0.45f),
                        radius = radius - 20f,
                        center = center,
                        style = Stroke(width = 1f)
                    )

                    // 4. Dotted ring of mint marks
                    val tickCount = 36
                    for (i in 0 until tickCount) {
                        // Dots are spaced 10 degrees apart (360 / 36) and converted to radians for
                        // cos and sin. Example: i = 9 gives 90 degrees, or π/2, which places the
                        // dot straight below the centre because canvas y grows downward.
                        val angle = (i * 360f / tickCount) * (Math.PI / 180.0)
                        val tickRadius = radius - 26f
                        val x1 = (center.x + tickRadius * cos(angle)).toFloat()
                        val y1 = (center.y + tickRadius * sin(angle)).toFloat()
                        drawCircle(
                            color = Color(0xFFFEF3C7),
                            radius = 2f,
                            center = Offset(x1, y1)
                        )
                    }

                    // 5. Inner plate with a vertical gradient and a gold outline
                    val innerPlateBrush = Brush.verticalGradient(
                        colors = if (isFront) {
                            listOf(Color(0xFF1E293B), Color(0xFF0F172A))
                        } else {
                            listOf(Color(0xFF261905), Color(0xFF150D02))
                        }
                    )
                    // plateSize is a radius, not a diameter. The fill and the outline share it, so
                    // the 2-pixel gold stroke sits on the plate's edge.
                    val plateSize = radius - 34f
                    drawCircle(brush = innerPlateBrush, radius = plateSize, center = center)
                    drawCircle(
                        color = Color(0xFFFBBF24).copy(alpha = 0.7f),
                        radius = plateSize,
                        center = center,
                        style = Stroke(width = 2f)
                    )
                }

                // 6. The strongly drawn, highly legible premium glyph text (flipped back if required!)
                Column(
                    modifier = Modifier.graphicsLayer {
                        // Counteract z-axis text mirroring flipping
                        scaleX = if (isFront) 1f else -1f
                    },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The Column above mirrors its content horizontally when the back faces the
                    // viewer. The parent's Y rotation past 90 degrees shows its content reversed,
                    // and scaleX −1 undoes that so the icon and labels read normally.
                    Icon(
                        imageVector = if (isFront) Icons.Filled.Shield else Icons.Filled.Stars,
                        contentDescription = null,
                        modifier = Modifier
                            .size(54.dp)
                            .shadow(elevation = 6.dp, shape = CircleShape),
                        tint = Color(0xFFFDE68A) // pale gold icon
                    )

                    Spacer(modifier = Modifier.height(6.dp))

                    // The label title (Letterboxed & Raised!)
                    Text(
                        text = if (isFront) "HEADS" else "TAILS",
                        color = Color(0xFFFFFBEB), // brilliant cream text
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 3.sp,
                        style = TextStyle(
                            shadow = Shadow(
                                color = Color(0xFF451A03),
                                offset = Offset(2f, 3f),
                                blurRadius = 4f
                            )
                        )
                    )

                    // The subtitle switches with isFront, not currentSide. During a spin it
                    // changes together with the icon and title each time the other face turns
                    // toward the viewer.
                    Text(
                        text = if (isFront) "TACTICAL EAGLE" else "SPECIAL OPS",
                        color = Color(0xFFFBBF24), // shiny gold subtitle
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.sp
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Outcome notification dashboard
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(elevation = 6.dp, shape = RoundedCornerShape(12.dp)),
            colors = CardDefaults.cardColors(containerColor = TacticalSurface),
            border = BorderStroke(1.dp, TacticalBorder)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // While flipping, the card shows the in-air message. Otherwise it prints
                // currentSide's name, which is HEADS before any flip and is not cleared by reset.
                Text(
                    text = if (isFlipping.value) "COIN IS IN THE AIR..." else "RESULT: ${currentSide.value.name}",
                    color = if (isFlipping.value) SurvivalAmber else FieldMedicGreen,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )

                // The streak line appears only from the second identical outcome in a row, and it
                // is hidden while the coin is in the air.
                if (currentStreakCount.intValue > 1 && !isFlipping.value) {
                    Spacer(modifier = Modifier.height(4.dp))
                    // currentStreakSide is never null here: onFlip sets it whenever it sets the
                    // count, and reset clears both together.
                    Text(
                        text = "🔥 STREAK: ${currentStreakCount.intValue} ${currentStreakSide.value?.name} in a row!",
                        color = SurvivalAmberBright,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Action Main Flip button
        Tactile3DButton(
            onFlip,
            Modifier
                .fillMaxWidth()
                .height(60.dp),
            !isFlipping.value,
            SurvivalAmber,
            Color(0xFFFDE68A),
            Color(0xFFB45309)
        ) {
            // Tactile3DButton gets the same onFlip as the coin, so both tap targets share the
            // isFlipping guard. Its content is this icon-and-label row, and the label switches to
            // FLIPPING... during a flip.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Casino, contentDescription = null, tint = TacticalObsidian)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = if (isFlipping.value) "FLIPPING..." else "FLIP COIN",
                    color = TacticalObsidian,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Statistics cards
        val totalFlips = headsCount.intValue + tailsCount.intValue
        // Integer percentages truncate, so they need not sum to 100: 2 heads and 1 tail give 66%
        // and 33%. The totalFlips > 0 check avoids dividing by zero before the first flip and
        // after a reset.
        val headsPercent = if (totalFlips > 0) headsCount.intValue * 100 / totalFlips else 0
        val tailsPercent = if (totalFlips > 0) tailsCount.intValue * 100 / totalFlips else 0
        // The three cards have equal weight, so each takes a third of the row after the two 10 dp
        // gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The heads card shows the raw count and its truncated percentage.
            Card(
                modifier = Modifier
                    .weight(1f)
                    .shadow(elevation = 4.dp, shape = RoundedCornerShape(10.dp)),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "HEADS",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = headsCount.intValue.toString(),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "$headsPercent%",
                        color = SurvivalAmber,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            // The tails card mirrors the heads card with tailsCount and tailsPercent.
            Card(
                modifier = Modifier
                    .weight(1f)
                    .shadow(elevation = 4.dp, shape = RoundedCornerShape(10.dp)),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "TAILS",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = tailsCount.intValue.toString(),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "$tailsPercent%",
                        color = SurvivalAmber,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            // The total card shows the sum of both counters, which is the number of flips since
            // the last reset.
            Card(
                modifier = Modifier
                    .weight(1f)
                    .shadow(elevation = 4.dp, shape = RoundedCornerShape(10.dp)),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "TOTAL",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = totalFlips.toString(),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "Flips",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        // Recent outcomes (latest 20)
        if (flipHistory.isNotEmpty()) {
            Spacer(modifier = Modifier.height(14.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "RECENT OUTCOMES",
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(modifier = Modifier.height(6.dp))

                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // take(20) yields the first 20 entries, which are the newest because outcomes
                    // are inserted at index 0. Without keys, items are matched by position, so
                    // each new flip shifts every chip one place right.
                    items(flipHistory.take(20)) { side ->
                        val isHeadItem = side == CoinSide.HEADS
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .background(
                                    color = if (isHeadItem) SurvivalAmber.copy(alpha = 0.18f) else FieldMedicGreen.copy(alpha = 0.15f),
                                    shape = CircleShape
                                )
                                .border(
                                    1.dp,
                                    if (isHeadItem) SurvivalAmber else FieldMedicGreen,
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // Heads chips use amber fill, border and letter; tails chips use a
                            // green fill and border with a white letter.
                            Text(
                                text = if (isHeadItem) "H" else "T",
                                color = if (isHeadItem) SurvivalAmberBright else Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A standalone back icon using the auto-mirrored arrow, which flips in right-to-left layouts,
 * tinted amber.
 */
@Composable
fun CoinFlipBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = SurvivalAmber)
}

/**
 * A standalone reset icon in gray, whose content description reads Reset Stats.
 */
@Composable
fun CoinFlipResetIcon() {
    Icon(Icons.Default.Refresh, "Reset Stats", tint = Color.Gray)
}
