package com.example.ui.tools

import android.media.ToneGenerator
import android.os.Vibrator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.cos
import kotlin.math.sin

// Roll button handler.
private fun onRollClick(
    scope: CoroutineScope,
    isRolling: MutableState<Boolean>,
    diceCountState: MutableIntState,
    themeState: MutableIntState,
    toneGenerator: ToneGenerator,
    faces: SnapshotStateList<Int>,
    rollProgress: Animatable<Float, AnimationVector1D>,
    resultShown: MutableState<Boolean>,
    lastTotal: MutableIntState,
    rollId: MutableIntState,
    history: MutableState<List<Int>>,
    pending: MutableState<Boolean>,
    vibrator: Vibrator,
    seed: MutableIntState
): Unit {
    rollDice(
        scope, isRolling, diceCountState, themeState, toneGenerator, faces, rollProgress,
        resultShown, lastTotal, rollId, history, pending, vibrator, seed
    )
}

// Paints the grid backdrop, the vignette and the dice for the current roll progress.
private fun DrawScope.drawDiceScene(
    rollProgress: Animatable<Float, AnimationVector1D>,
    diceCountState: MutableIntState,
    faceState: MutableState<List<Int>>,
    themeState: MutableIntState
): Unit {
    val widthPx = size.width
    val heightPx = size.height
    val centerX = widthPx / 2f
    val centerY = heightPx / 2f

    // Draw diagonal grid
    val gridColor = Color(0x1A22C55E)
    val gridSizePx = 44.dp.toPx()
    // Each slanted line spans heightPx horizontally, so the sweep starts left of the canvas and
    // ends past it to reach the edges.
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

    val progress = rollProgress.value
    val throwHeight = 480f.dp.toPx()

    if (diceCount(diceCountState) == 2) {
        // If the face list is shorter than two, the dice fall back to showing 3 and 5.
        val startFace1 = faceValues(faceState).getOrNull(0) ?: 3
        val startFace2 = faceValues(faceState).getOrNull(1) ?: 5
        
        // Die 2 lags die 1 by 0.05 of progress so the pair does not move in lockstep. The clamp
        // holds it at its start pose until progress passes 0.05.
        val p2 = (progress - 0.05f).coerceIn(0f, 1f)
        
        // Gravity vertical bounces
        val bHeight1 = getBounceHeight(progress) * 95.dp.toPx()
        val bHeight2 = getBounceHeight(p2) * 95.dp.toPx()
        
        // Chaotic swirly tumbles
        val moveX1 = sin(13f * progress) * (1f - progress) * 26.dp.toPx()
        val moveY1 = cos(11f * progress) * (1f - progress) * 16.dp.toPx()
        
        // The negated terms and different frequencies make die 2 swirl against die 1.
        val moveX2 = -sin(15f * p2) * (1f - p2) * 26.dp.toPx()
        val moveY2 = -cos(12f * p2) * (1f - p2) * 16.dp.toPx()
        
        // The dice rest 58dp either side of centre and 10dp below it. The (1 - progress) factor in
        // the wobble is zero at the end of the roll, so both settle exactly there.
        val c1X = centerX - 58.dp.toPx() + moveX1
        val c1Y = centerY + 10.dp.toPx() + moveY1 - bHeight1
        
        val c2X = centerX + 58.dp.toPx() + moveX2
        val c2Y = centerY + 10.dp.toPx() + moveY2 - bHeight2

        // Shadow under die 1, on the ground
        val shadowCenter1 = Offset(c1X, centerY + 10.dp.toPx() + moveY1 + 38.dp.toPx())
        // Dividing by the same 95dp scale turns the pixel height back into getBounceHeight's own
        // units. A higher die then casts a wider, fainter shadow.
        val heightFactor1 = bHeight1 / 95.dp.toPx()
        val shadowWidth1 = 64.dp.toPx() * (1f + heightFactor1 * 0.45f)
        val shadowHeight1 = 28.dp.toPx() * (1f + heightFactor1 * 0.45f)
        // At height factor 0 the alpha is 0.55, and at factor 1 it is about 0.25 with a shadow
        // 1.45 times the size. The clamp keeps the shadow between 0.12 and 0.65 opacity.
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

        // The squared remaining progress makes the spin fade out quickly near the end. At progress
        // 0.5 it is 0.25, so rotAxis1 is (9.46, 13.12, 6.5); at progress 1 only the fixed tilt
        // (0.46, 0.62, 0) is left on top of the base rotation.
        val p1Sq = (1f - progress) * (1f - progress)
        val p2Sq = (1f - p2) * (1f - p2)

        val base1 = getBaseRotation(startFace1)
        val base2 = getBaseRotation(startFace2)
        val rotAxis1 = Triple(0.46f + p1Sq * 36f, 0.62f + p1Sq * 50f, p1Sq * 26f)
        val rotAxis2 = Triple(0.46f + p2Sq * 48f, -0.52f - p2Sq * 36f, -p2Sq * 30f)
        val cubeSize = 34.dp.toPx()

        // First die
        draw3DCube(c1X, c1Y, base1, rotAxis1, cubeSize, throwHeight, Color(0xFF1E2530), Color(0xFFF59E0B), Color(0xFFFBBF24), Color(0xFF451A03), currentThemeIndex(themeState), startFace1)

        // Second die
        draw3DCube(c2X, c2Y, base2, rotAxis2, cubeSize, throwHeight, Color(0xFF881337), Color(0xFFFB7185), Color(0xFFFFFFFF), Color(0xFF3F000E), currentThemeIndex(themeState), startFace2)

    } else if (diceCount(diceCountState) == 1) {
        // If no face is stored yet, the single die shows 4.
        val startFace = faceValues(faceState).getOrNull(0) ?: 4
        val bHeight = getBounceHeight(progress) * 105.dp.toPx()
        
        // Sideways wobble while the die bounces
        val moveX = sin(13f * progress) * (1f - progress) * 20.dp.toPx()
        val moveY = cos(11f * progress) * (1f - progress) * 14.dp.toPx()

        val cX = centerX + moveX
        val cY = centerY + 10.dp.toPx() + moveY - bHeight

        // Drop shadow on the ground
        val shadowCenter = Offset(cX, centerY + 10.dp.toPx() + moveY + 44.dp.toPx())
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
        val rotAxis = Triple(0.46f + pSq * 42f, 0.62f + pSq * 54f, pSq * 30f)

        draw3DCube(
            cX, cY, base, rotAxis, 42.dp.toPx(), throwHeight,
            Color(0xFF1E2530), Color(0xFFF59E0B), Color(0xFFFBBF24), Color(0xFF451A03),
            currentThemeIndex(themeState), startFace
        )
    } else {
        // Any other dice count: dice laid out in a row
        val diceSize = 26.dp.toPx()
        val diceSpacing = 58.dp.toPx()
        // This centres the row on the canvas. For example, 3 dice with 58dp spacing start 58dp
        // left of centre and sit at -58, 0 and +58dp.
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
            val rot = Triple(0.46f + pSq * 36f, 0.6f * dir + pSq * 44f * dir, pSq * 24f)

            // Even indices use the amber palette and odd indices the rose one, the same pair used
            // in the two-dice layout.
            if (index % 2 == 0) {
                draw3DCube(dX, dY, base, rot, diceSize, throwHeight, Color(0xFF1E2530), Color(0xFFF59E0B), Color(0xFFFBBF24), Color(0xFF451A03), currentThemeIndex(themeState), outFace)
            } else {
                draw3DCube(dX, dY, base, rot, diceSize, throwHeight, Color(0xFF881337), Color(0xFFFB7185), Color(0xFFFFFFFF), Color(0xFF3F000E), currentThemeIndex(themeState), outFace)
            }
        }
    }
}
