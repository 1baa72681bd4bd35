package com.example.ui.tools

import android.media.ToneGenerator
import android.os.Vibrator
import androidx.compose.animation.core.Animatable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat

/**
 * The delta is the current count widened to Long, so large counts are passed through without Int
 * overflow.
 */
internal fun incrementCount(
    counter: MutableIntState,
    events: SnapshotStateList<CounterEvent>,
    format: SimpleDateFormat,
    lastEventAt: MutableLongState,
    vibrator: Vibrator?,
    toneGenerator: ToneGenerator?,
    animationTarget: MutableState<Int>,
    ripple: MutableState<Int>
) = applyCountChange(events, format, lastEventAt, vibrator, toneGenerator, animationTarget, ripple, (counterCount(counter).toLong()))

/**
 * The count is widened before it is negated, so Int.MIN_VALUE flips sign without wrapping.
 */
internal fun decrementCount(
    counter: MutableIntState,
    events: SnapshotStateList<CounterEvent>,
    format: SimpleDateFormat,
    lastEventAt: MutableLongState,
    vibrator: Vibrator?,
    toneGenerator: ToneGenerator?,
    animationTarget: MutableState<Int>,
    ripple: MutableState<Int>
) = applyCountChange(events, format, lastEventAt, vibrator, toneGenerator, animationTarget, ripple, (-counterCount(counter).toLong()))

/**
 * This does not go through applyCountChange, so no event or feedback is produced here.
 */
internal fun setCountTo(targetCount: Int, counter: MutableIntState) {
    setCounterCount(counter, targetCount)
}

@Composable
private fun PlusMinusLabel(value: Int) {
    // Monospace keeps every digit the same width, and with softWrap off and one line the label
    // never wraps.
    Text(
        text = "±$value",
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        softWrap = false,
        maxLines = 1
    )
}

private fun DrawScope.drawCounterGauge(
    needle: Animatable<Float, *>
) {
    val width = size.width
    val height = size.height
    // The needle moves 12dp per unit. Top stays at offset+10dp, so the bottom stays at 38dp until
    // the height reaches its 14dp floor. For example, 1.5 gives 18dp down and 10dp tall, which is
    // clamped to 14dp.
    val needleGauge = needle.value * 12.dp.toPx()
    val counterWidth = 56.dp.toPx()
    val needleBaseHeight = 28.dp.toPx()
    val dropHeight = (needleBaseHeight - needleGauge).coerceAtLeast(14.dp.toPx())
    val fuelDropLeft = width * 0.72f

    drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFFE2E8F0), Color(0xFF94A3B8), Color(0xFF475569))),
        topLeft = Offset(fuelDropLeft, needleGauge + 10.dp.toPx()),
        size = Size(counterWidth, dropHeight),
        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
    )

    // Four lines at 1/5 to 4/5 of the width split the body into five equal cells.
    repeat(4) { index ->
        val x = fuelDropLeft + (index + 1) * counterWidth / 5f
        drawLine(
            color = Color(0xFF1E293B),
            start = Offset(x, needleGauge + 14.dp.toPx()),
            end = Offset(x, needleGauge + 10.dp.toPx() + dropHeight - 4.dp.toPx()),
            strokeWidth = 2.dp.toPx()
        )
    }

    // The panel is inset 16dp on each side, with its top at 32dp and its bottom 12dp above the
    // canvas edge.
    val receiptTop = 32.dp.toPx()
    val receiptWidth = width - 32.dp.toPx()
    val receiptHeight = height - 44.dp.toPx()
    val receiptStart = Offset(16.dp.toPx(), receiptTop)
    val receiptSize = Size(receiptWidth, receiptHeight)

    // The shadow sits 2dp right and 6dp down, and is drawn first so the panel covers it.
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

    val counterPieceWidth = width * 0.78f
    val counterPieceHeight = 90.dp.toPx()
    // This centres the piece on 44% of the height.
    val counterPieceTop = height * 0.44f - counterPieceHeight / 2f
    val counterLeft = (width - counterPieceWidth) / 2f

    drawRoundRect(
        color = Color(0xFF000000),
        topLeft = Offset(counterLeft, counterPieceTop),
        size = Size(counterPieceWidth, counterPieceHeight),
        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
    )
    // The outline reuses the fill's rect. The stroke is centred on the edge, so 1.5dp falls
    // outside.
    drawRoundRect(
        color = Color(0xFF334155),
        topLeft = Offset(counterLeft, counterPieceTop),
        size = Size(counterPieceWidth, counterPieceHeight),
        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
        style = Stroke(width = 3.dp.toPx())
    )

    repeat(4) { index ->
        val x = counterLeft + (index + 1) * counterPieceWidth / 5f
        drawLine(
            color = Color(0xFF1E293B),
            start = Offset(x, counterPieceTop + 4.dp.toPx()),
            end = Offset(x, counterPieceTop + counterPieceHeight - 4.dp.toPx()),
            strokeWidth = 2.dp.toPx()
        )
    }

    // This traces a slanted quad, 55% wide at the top and 35% at the bottom.
    val shine = Path().apply {
        moveTo(counterLeft + 8.dp.toPx(), counterPieceTop + 4.dp.toPx())
        lineTo(counterLeft + counterPieceWidth * 0.55f, counterPieceTop + 4.dp.toPx())
        lineTo(counterLeft + counterPieceWidth * 0.35f, counterPieceTop + counterPieceHeight - 4.dp.toPx())
        lineTo(counterLeft + 8.dp.toPx(), counterPieceTop + counterPieceHeight - 4.dp.toPx())
        close()
    }
    drawPath(shine, Brush.linearGradient(listOf(Color.White.copy(alpha = 0.08f), Color.Transparent)))
}
