/*
 * Draws a vertical on-screen ruler scaled to physical millimetres and inches from the display's
 * vertical density, with two draggable jaws whose gap is shown as a measurement. Three pieces of
 * remembered state drive it: a density multiplier set by the calibration slider, and the y
 * positions of the two jaws in canvas pixels. Each recomposition derives pixels-per-millimetre and
 * pixels-per-inch from the density and multiplier, and the readout card and the canvas ticks share
 * those values, so moving the slider rescales both together. Drag events on the canvas box write
 * new jaw positions into state, which recomposes the readout and redraws the jaws.
 */
package com.example.ui.tools

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import kotlin.math.abs

/**
 * Full-screen ruler screen; onBack is invoked only from the back arrow in the header, and the
 * caller decides what leaving the screen means.
 */
@Composable
fun RulerTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // Read here because the density lookup below runs inside remember, where composition locals
    // cannot be read directly.
    val context = LocalContext.current
    
    // remember has no keys, so the display metrics are read once when this composable enters
    // composition and not again on later recompositions.
    val deviceDpi = remember {
        // The vertical density is used because both scales run top to bottom, so only the y-axis
        // pixel pitch matters for measured lengths.
        val dpi = context.resources.displayMetrics.ydpi
        // Any reported value of 50 or less is replaced with 320, so the divisions below never use
        // a zero or near-zero density.
        if (dpi > 50f) dpi else 320f // Adaptive screen physical density detection
    }

    // User correction factor, kept within 0.85 to 1.15 by the slider; 1.0 trusts the reported
    // density as is.
    var dpiScalar by remember { mutableFloatStateOf(1.0f) }
    val screenPpi = deviceDpi * dpiScalar
    // 25.4 mm per inch, so at 320 ppi one millimetre is about 12.6 px.
    val pxPerMm = screenPpi / 25.4f

    // Dual calipering ruler states (draggable physical jaw calipers)
    var caliper1Y by remember { mutableFloatStateOf(120f) }
    // Starting positions are raw pixels, not dp, so the initial gap's physical size depends on the
    // device: 320 px apart is exactly 1.00 in (25.4 mm) at 320 ppi.
    var caliper2Y by remember { mutableFloatStateOf(440f) }

    var showCalibrationPanel by remember { mutableStateOf(false) }

    // Taking the absolute value lets either jaw be the upper one without the readout going
    // negative.
    val pixelDistance = abs(caliper2Y - caliper1Y)

    // Precise unit conversions
    val distanceMm = pixelDistance / pxPerMm
    // Centimetres come from millimetres instead of a separate pixel ratio, so the two metric
    // figures always agree.
    val distanceCm = distanceMm / 10.0f
    // Inches divide by ppi directly; with a 320 px gap at 320 ppi this gives 1.00 in.
    val distanceIn = pixelDistance / screenPpi

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp)
    ) {
        // --- Top Description and Calibration Header ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow only forwards to the caller's onBack and changes no local state.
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
                        text = "TACTICAL RULER",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "3D MACHINED STEEL VERNIER CALIPER",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // Toggles the calibration card; hiding it keeps dpiScalar, since that value lives in
            // remembered state and not in the card.
            IconButton(onClick = { showCalibrationPanel = !showCalibrationPanel }) {
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = "Calibration settings",
                    tint = SurvivalAmber
                )
            }
        }

        // --- Settings / Calibration panel (dpi scaling) ---
        if (showCalibrationPanel) {
            Spacer(modifier = Modifier.height(8.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, SurvivalAmber)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "DPI CALIBRATION",
                            color = SurvivalAmber,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace
                        )
                        // Shows the effective density next to the multiplier, e.g. 320 dpi at
                        // x1.05 reads "336.0 DPI (x1.05)"; String.format uses the default locale,
                        // so the decimal separator may be a comma.
                        Text(
                            text = "%.1f DPI (x%.2f)".format(screenPpi, dpiScalar),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    // Each slider change writes dpiScalar, which recomposes and recomputes
                    // screenPpi and pxPerMm, so ticks and readout move together while dragging.
                    Slider(
                        value = dpiScalar,
                        onValueChange = { dpiScalar = it },
                        valueRange = 0.85f..1.15f,
                        colors = SliderDefaults.colors(thumbColor = SurvivalAmber, activeTrackColor = SurvivalAmber)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // --- Current Dynamic Dimension Status Measurement Display ---
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(6.dp, RoundedCornerShape(12.dp)),
            colors = CardDefaults.cardColors(containerColor = TacticalSurface),
            border = BorderStroke(1.dp, TacticalBorder)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(text = "METRIC", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // Centimetres keep one decimal and millimetres are rounded to whole numbers,
                    // so a 25.4 mm gap shows "2.5 cm (25 mm)".
                    Text(
                        text = "%.1f cm (%.0f mm)".format(distanceCm, distanceMm),
                        color = FieldMedicGreen,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(text = "IMPERIAL", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // Two decimals match the finest imperial tick, since 1/16 in is 0.0625 in.
                    Text(
                        text = "%.2f in".format(distanceIn),
                        color = SurvivalAmberBright,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // --- Dual interactive Vernier Caliper Canvas ---
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .shadow(12.dp, RoundedCornerShape(14.dp))
                .border(2.dp, Color(0xFF64748B), RoundedCornerShape(14.dp))
                .testTag("ruler_calipers")
                .pointerInput(Unit) {
                    // On each move event the jaw nearest the current pointer is picked again, not
                    // the one nearest the start of the drag; if the finger crosses the other jaw,
                    // control switches to that jaw, and on an exact tie the second jaw moves.
                    detectDragGestures { change, _ ->
                        change.consume()
                        // The jaw jumps to the finger's y rather than moving by the drag delta, so
                        // the grip does not have to be hit exactly.
                        val touchY = change.position.y
                        // Drag the caliper jaw closest to the touch
                        val dist1 = abs(touchY - caliper1Y)
                        val dist2 = abs(touchY - caliper2Y)
                        if (dist1 < dist2) {
                            // size here is the gesture area's pixel size, the same box the Canvas
                            // fills, so clamping keeps jaws inside the drawn ruler.
                            caliper1Y = touchY.coerceIn(0f, size.height.toFloat())
                        } else {
                            caliper2Y = touchY.coerceIn(0f, size.height.toFloat())
                        }
                    }
                }
        ) {
            // The drawing runs in a set order: steel background, metric ticks, inch ticks, jaws,
            // then the span line, so later layers paint over earlier ones.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val width = size.width
                val height = size.height

                // --- 1. Polished Machined Steel Vernier Texture ---
                // Linear metallic gradient texture
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xFFE2E8F0), Color(0xFF94A3B8), Color(0xFFCBD5E1), Color(0xFF64748B), Color(0xFF94A3B8), Color(0xFFF1F5F9)
                        )
                    ),
                    topLeft = androidx.compose.ui.geometry.Offset(0f, 0f),
                    size = androidx.compose.ui.geometry.Size(width, height),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(12.dp.toPx(), 12.dp.toPx())
                )

                // --- 2. Dual calibrated scales: Metric (mm/cm) on LEFT, Imperial (inches) on RIGHT ---
                val lineColorMetal = Color(0xFF334155)

                // METRIC SCALE (Left edge, one tick per millimetre down the full height)
                var mmIndex = 0
                // One tick per millimetre from the top edge until the next one would pass the
                // bottom; at 12.6 px/mm and 1000 px height that is indices 0 to 79.
                while (mmIndex * pxPerMm <= height) {
                    val mmY = mmIndex * pxPerMm
                    // Every tenth millimetre is a centimetre mark; multiples of 5 that are not
                    // multiples of 10 get the medium length.
                    val isMajor = mmIndex % 10 == 0
                    val isHalf = mmIndex % 5 == 0 && !isMajor
                    val tickLen = when {
                        isMajor -> 32.dp.toPx()
                        isHalf -> 20.dp.toPx()
                        else -> 12.dp.toPx()
                    }

                    // metallic engraved shadow line
                    drawLine(
                        color = Color.White.copy(alpha = 0.6f),
                        start = androidx.compose.ui.geometry.Offset(0f, mmY + 1f),
                        end = androidx.compose.ui.geometry.Offset(tickLen, mmY + 1f),
                        strokeWidth = if (isMajor) 2.5f.dp.toPx() else 1.5f.dp.toPx()
                    )
                    // The dark stroke is drawn after the pale one shifted 1 px down, so the pale
                    // line shows only as a highlight under the engraving.
                    drawLine(
                        color = if (isMajor) Color(0xFF0F172A) else lineColorMetal,
                        start = androidx.compose.ui.geometry.Offset(0f, mmY),
                        end = androidx.compose.ui.geometry.Offset(tickLen, mmY),
                        strokeWidth = if (isMajor) 2.dp.toPx() else 1.dp.toPx()
                    )
                    mmIndex++
                }

                // IMPERIAL SCALE (Right edge: finely scaled in 1/16th, 1/8th, 1/4th inches)
                val pxPerSixteenth = screenPpi / 16f
                var sixteenthIndex = 0
                // Same walk as the metric loop but in sixteenth-inch steps, stopping at the canvas
                // height.
                while (sixteenthIndex * pxPerSixteenth <= height) {
                    val sixteenthY = sixteenthIndex * pxPerSixteenth
                    // Each flag excludes the coarser ones, so an index takes only its largest
                    // division: 16 is an inch, 8 a half, 12 a quarter, 6 an eighth, and odd
                    // indices fall to the shortest tick.
                    val is1Inch = sixteenthIndex % 16 == 0
                    val is1_2 = sixteenthIndex % 8 == 0 && !is1Inch
                    val is1_4 = sixteenthIndex % 4 == 0 && !is1Inch && !is1_2
                    val is1_8 = sixteenthIndex % 2 == 0 && !is1Inch && !is1_2 && !is1_4

                    val rightLen = when {
                        is1Inch -> 34.dp.toPx()
                        is1_2 -> 24.dp.toPx()
                        is1_4 -> 18.dp.toPx()
                        is1_8 -> 13.dp.toPx()
                        else -> 9.dp.toPx() // 1/16th inch marks
                    }

                    // Inch ticks are anchored to the right edge and grow leftward by their length.
                    val rightOffset = width - rightLen
                    // engraving shine
                    drawLine(
                        color = Color.White.copy(alpha = 0.6f),
                        start = androidx.compose.ui.geometry.Offset(rightOffset, sixteenthY + 1f),
                        end = androidx.compose.ui.geometry.Offset(width, sixteenthY + 1f),
                        strokeWidth = if (is1Inch) 2.5f.dp.toPx() else 1.5f.dp.toPx()
                    )
                    // Inch marks get the darkest colour and widest stroke, mirroring centimetre
                    // marks on the metric side.
                    drawLine(
                        color = if (is1Inch) Color(0xFF0F172A) else lineColorMetal,
                        start = androidx.compose.ui.geometry.Offset(rightOffset, sixteenthY),
                        end = androidx.compose.ui.geometry.Offset(width, sixteenthY),
                        strokeWidth = if (is1Inch) 2.dp.toPx() else 1.dp.toPx()
                    )
                    sixteenthIndex++
                }

                // --- 3. Dual Rendered Physical Jaw Calipers (Interactive Jaws) ---
                fun DrawScope.drawCaliperJaw(y: Float) {
                    // shadow below jaw
                    drawLine(
                        color = Color.Black.copy(alpha = 0.4f),
                        start = androidx.compose.ui.geometry.Offset(0f, y + 3.dp.toPx()),
                        end = androidx.compose.ui.geometry.Offset(width, y + 3.dp.toPx()),
                        strokeWidth = 3.dp.toPx()
                    )
                    // main red caliper jaw line
                    drawLine(
                        color = EmergencyDistressRed,
                        start = androidx.compose.ui.geometry.Offset(0f, y),
                        end = androidx.compose.ui.geometry.Offset(width, y),
                        strokeWidth = 2.5f.dp.toPx()
                    )
                    // circular dragging grip bead on caliper jaw
                    drawCircle(
                        color = Color.Black.copy(alpha = 0.5f),
                        radius = 10.dp.toPx(),
                        center = androidx.compose.ui.geometry.Offset(width / 2 + 1.5f, y + 2f)
                    )
                    // The amber bead sits on top of the offset dark circle drawn just before,
                    // which acts as its drop shadow.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(Color(0xFFFFFBEB), Color(0xFFFBBF24), Color(0xFFB45309))
                        ),
                        radius = 9.dp.toPx(),
                        center = androidx.compose.ui.geometry.Offset(width / 2, y)
                    )
                    // Tiny jaw socket screw
                    drawCircle(
                        color = Color(0xFF451A03),
                        radius = 2.5f.dp.toPx(),
                        center = androidx.compose.ui.geometry.Offset(width / 2, y)
                    )
                }

                // Jaws are drawn after both scales so their lines cover any tick at the same
                // height.
                drawCaliperJaw(caliper1Y)
                drawCaliperJaw(caliper2Y)

                // Highlight vertical measurement spanning dimension vector between jaws
                val topY = minOf(caliper1Y, caliper2Y)
                // Ordering the two positions gives the vertical span line a top-to-bottom
                // direction whichever jaw is higher.
                val bottomY = maxOf(caliper1Y, caliper2Y)
                drawLine(
                    color = EmergencyDistressRed.copy(alpha = 0.6f),
                    start = androidx.compose.ui.geometry.Offset(width / 2, topY),
                    end = androidx.compose.ui.geometry.Offset(width / 2, bottomY),
                    strokeWidth = 2.dp.toPx()
                )
            }

            // Left / Right Scale indicators
            Text(
                text = "◄ METRIC (cm/mm)",
                color = Color(0xFF0F172A),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp)
            )
            // The labels are Box children placed after the Canvas, so they draw over the steel and
            // tick marks in the bottom corners.
            Text(
                text = "INCHES (in) ►",
                color = Color(0xFF0F172A),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp)
            )
        }
    }
}
