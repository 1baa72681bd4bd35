/*
 * Shows live ambient-light readings from the device's light sensor as an animated arc gauge, a
 * category card, an exposure-value estimate and running min, average and peak statistics. All
 * state lives in remembered Compose state holders. A listener registered inside a DisposableEffect
 * writes each reading into that state, which triggers recomposition, and every displayed value is
 * recomputed from it during composition. The listener is unregistered when the composable leaves
 * the composition. The top bar's reset button and unit toggle write to the same state directly.
 */
package com.example.ui.tools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowLeft
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import kotlin.math.log10
import kotlin.math.log2

/**
 * 3D photometric lumisphere.
 * Real-time ambient light readings from Sensor.TYPE_LIGHT shown on a chrome gauge,
 * with min / average / peak statistics, real-world category classification
 * (Starlight to Direct Sun), an EV estimate and a LUX / Foot Candle toggle.
 */
@Composable
fun LightMeterTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // The context is captured by the DisposableEffect below. Because that effect is keyed on Unit,
    // it keeps using the context from the first composition.
    val context = LocalContext.current
    
    // Core ambient light readings
    val lux = remember { mutableFloatStateOf(0f) }
    // Starts at Float.MAX_VALUE so that any real reading becomes the new minimum. The MIN card
    // treats this sentinel as "no data yet" and shows "--".
    val minLux = remember { mutableFloatStateOf(Float.MAX_VALUE) }
    // Starts at 0, so any positive reading raises it. A run of 0 lx readings leaves the peak at 0.
    val peakLux = remember { mutableFloatStateOf(0f) }
    // Running total, kept as a Double, that is divided by sampleCount to get the average shown in
    // the AVERAGE card.
    val luxSum = remember { mutableDoubleStateOf(0.0) }
    // Number of readings added into luxSum. While it is zero, the average falls back to 0 instead
    // of dividing by zero.
    val sampleCount = remember { mutableLongStateOf(0L) }
    
    // Toggle unit: false = LUX (SI), true = FC (imperial/photographic)
    val useFootCandles = remember { mutableStateOf(false) }

    // Bind physical sensor
    DisposableEffect(Unit) {
        // The safe cast and the null-safe calls below let a missing service or missing sensor fall
        // through quietly. In that case no listener is registered and every value stays at its
        // initial state.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // Null when the device reports no light sensor. The registration step below checks for
        // this.
        val lightSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)
        
        // A single listener instance is kept so that the same object can be passed to
        // unregisterListener in onDispose.
        val listener = object : SensorEventListener {
            // Each write here goes to snapshot state, so the whole screen recomposes with the new
            // reading, statistics, category and gauge target.
            override fun onSensorChanged(event: SensorEvent?) {
                // For TYPE_LIGHT the first value is the illuminance in lux. A null event or an
                // empty values array returns early, so nothing is recorded or counted.
                val value = event?.values?.firstOrNull() ?: return
                lux.floatValue = value
                // Min and peak only move outward, so they hold the extremes since the last reset.
                // Example: readings 120, 80 and 200 leave min at 80 and peak at 200.
                if (value < minLux.floatValue) minLux.floatValue = value
                if (value > peakLux.floatValue) peakLux.floatValue = value
                // With readings 120, 80 and 200, the sum is 400 and the count is 3. The average is
                // then 133.33, which the AVERAGE card shows truncated to "133 lx".
                luxSum.doubleValue += value
                sampleCount.longValue += 1
            }

            // Accuracy changes are ignored, so every reading is used whatever accuracy the sensor
            // reports.
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }

        if (lightSensor != null) {
            // SENSOR_DELAY_UI requests a delivery rate suited to UI updates. The actual event rate
            // is up to the system.
            sensorManager?.registerListener(listener, lightSensor, SensorManager.SENSOR_DELAY_UI)
        }
        
        // Runs when this composable leaves the composition. Without it, the listener would keep
        // receiving events and writing to state after the screen is gone.
        onDispose {
            // Unregistering is harmless even when the listener was never registered because no
            // light sensor exists.
            sensorManager?.unregisterListener(listener)
        }
    }

    // Conversion variables
    val avgLux = if (sampleCount.longValue > 0) (luxSum.doubleValue / sampleCount.longValue).toFloat() else 0f
    // Foot-candles divide lux by 10.764, so 538 lx shows as 50.0 fc. Only the main readout and its
    // unit label depend on the toggle. The EV value, category, gauge arc and statistic cards all
    // keep working from raw lux.
    val displayLux = if (useFootCandles.value) lux.floatValue / 10.764f else lux.floatValue
    // Uppercased when shown under the main readout.
    val unitLabel = if (useFootCandles.value) "fc" else "lx"
    
    // Calculate Exposure Value (EV) based on ISO 100 assumptions at low shutter (ambient reference)
    // EV100 = log2(Lux / 2.5)
    val ev100 = if (lux.floatValue > 2.5f) log2(lux.floatValue / 2.5).toFloat() else 0f

    // Real world categorical scale of light
    val (categoryLabel, categoryColor) = when {
        // The EV line above uses the current reading: 10 lx gives log2(4) = 2.0, and any reading
        // at or below 2.5 lx shows 0. In the category list, thresholds are checked top to bottom
        // and the first match wins. Each bound is exclusive, so exactly 2 lx falls into the
        // moonlight band and exactly 750 lx into overcast daylight.
        lux.floatValue < 2f -> "DEEP NIGHT / STARLIGHT" to Color(0xFF64748B)
        lux.floatValue < 50f -> "MOONLIGHT / CANDLELIGHT" to SurvivalAmber
        lux.floatValue < 300f -> "RESIDENTIAL LIVING ROOM" to SurvivalAmberBright
        lux.floatValue < 750f -> "OFFICE WORKSPACE / LAB" to FieldMedicGreen
        lux.floatValue < 5000f -> "OVERCAST DAYLIGHT / STUDIO" to TacticalCyan
        // Readings of 25000 lx and above fall through to the direct-sunlight branch.
        lux.floatValue < 25000f -> "DAYLIGHT SHADE" to Color(0xFF38BDF8)
        else -> "DIRECT INTENSE SUNLIGHT" to Color(0xFFFBBF24)
    }

    // Animation parameters for the 3D lux dial
    // Arc sweeps 240 deg from 150 deg on a log10 scale: 1 lx maps to 0, 100,000 lx to 1.
    // Readings at or below 0.1 lx are pinned to 0 to avoid log10 of tiny values.
    val logProgress = if (lux.floatValue > 0.1f) {
        (log10(lux.floatValue.toDouble()) / 5.0).toFloat().coerceIn(0f, 1f)
    } else 0f

    // Eases the drawn arc toward each new logProgress instead of jumping between sensor readings.
    // Example: 1000 lx gives log10 = 3, so progress is 0.6 and the sweep is 144 degrees. Readings
    // between 0.1 and 1 lx give a negative logarithm, which is clamped to 0. Readings of 100,000
    // lx and above clamp to a full 240 degrees.
    val animProgress by animateFloatAsState(
        targetValue = logProgress,
        label = "luxProgress"
    )

    // The screen is one column. The advice card at the bottom takes weight(1f) and fills whatever
    // height is left, so the gauge and cards above it keep their natural sizes.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 1. Top Bar with highly aesthetic buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left group: back navigation followed by the title and subtitle.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back only invokes the caller's onBack. Cleanup of the sensor listener happens
                // through onDispose when this composable is removed.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowLeft, contentDescription = "Back", tint = Color.White)
                }
                Spacer(modifier = Modifier.width(4.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "LIGHT METER",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "3D PHOTOMETRIC LUMISPHERE",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            
            // Right group of actions. The reset handler sets min and peak to the current reading
            // rather than back to their sentinels, so MIN shows a number, not "--". It also clears
            // the sum and count, so the average reads 0 until the next sensor event arrives.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Reset statistics button
                IconButton(onClick = {
                    minLux.floatValue = lux.floatValue
                    peakLux.floatValue = lux.floatValue
                    luxSum.doubleValue = 0.0
                    sampleCount.longValue = 0L
                }) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Reset graphs", tint = TacticalCyan)
                }
                // LUX / FC toggle
                IconButton(onClick = { useFootCandles.value = !useFootCandles.value }) {
                    // Shows the unit currently in use. Tapping flips useFootCandles, which
                    // recomposes the readout with the converted value.
                    Text(
                        text = if (useFootCandles.value) "FC" else "LX",
                        color = SurvivalAmber,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // 2. Beautiful, highly stylized Luminosity Gauge holding Chrome glass scene orb
        Box(
            modifier = Modifier
                .size(250.dp)
                .padding(4.dp),
            contentAlignment = Alignment.Center
        ) {
            // Layers are drawn back to front: metallic rim, shadow ring, dial bed, background
            // track, active track, orb shadow, orb, core glint, then glass highlight. Changing the
            // order changes which layer covers which.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Centre of the canvas, which is the 250dp box minus its 4dp padding on each side.
                val center = Offset(size.width / 2, size.height / 2)
                // Keeps a 6dp margin so the outer rim sits fully inside the canvas bounds.
                val outerRadius = size.minDimension / 2f - 6.dp.toPx()

                // Draw background rim with metallic edge
                drawCircle(
                    brush = Brush.sweepGradient(
                        0f to Color(0xFF64748B),
                        0.25f to Color(0xFF1E293B),
                        0.5f to Color(0xFFCBD5E1),
                        0.75f to Color(0xFF334155),
                        1f to Color(0xFF64748B)
                    ),
                    radius = outerRadius,
                    center = center
                )

                // Inner shadow bowl
                drawCircle(
                    color = Color.Black.copy(alpha = 0.70f),
                    radius = outerRadius - 4.dp.toPx(),
                    center = center,
                    style = Stroke(width = 5.dp.toPx())
                )

                // Inner bezel bed
                val dialRadius = outerRadius - 8.dp.toPx()
                // Radii nest inward from outerRadius: the rim is a filled disc, the shadow ring is
                // a 5dp stroke at outerRadius minus 4dp, and this bed is filled at outerRadius
                // minus 8dp.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF1E293B),
                            Color(0xFF0F172A),
                            Color.Black
                        ),
                        center = center,
                        radius = dialRadius
                    ),
                    radius = dialRadius,
                    center = center
                )

                // Gauge tracks
                val trackWidth = 12.dp.toPx()
                // The 12dp stroke extends 6dp either side of this radius, so the track stays
                // within the dial bed. Compose measures angles clockwise from 3 o'clock. A start
                // of 150 degrees with a 240-degree sweep runs from lower left, over the top, to 30
                // degrees at lower right. That leaves a gap at the bottom where the reading text
                // sits.
                val trackRadius = dialRadius - 10.dp.toPx()

                // Background track
                drawArc(
                    color = Color(0xFF1E293B),
                    startAngle = 150f,
                    sweepAngle = 240f,
                    useCenter = false,
                    topLeft = Offset(center.x - trackRadius, center.y - trackRadius),
                    size = Size(trackRadius * 2, trackRadius * 2),
                    style = Stroke(width = trackWidth, cap = StrokeCap.Round)
                )

                // Active light track with category shading
                drawArc(
                    brush = Brush.sweepGradient(
                        0f to Color(0xFF64748B),
                        0.3f to SurvivalAmber,
                        0.6f to FieldMedicGreen,
                        1f to Color(0xFFFBBF24)
                    ),
                    startAngle = 150f,
                    sweepAngle = animProgress * 240f,
                    useCenter = false,
                    topLeft = Offset(center.x - trackRadius, center.y - trackRadius),
                    size = Size(trackRadius * 2, trackRadius * 2),
                    style = Stroke(width = trackWidth, cap = StrokeCap.Round)
                )

                // Shiny 3D Globe styling (Chrome orb of photosphere)
                val globeRadius = 48.dp.toPx()
                // Cast shadow under the orb
                drawCircle(
                    color = Color.Black.copy(alpha = 0.6f),
                    radius = globeRadius + 2.dp.toPx(),
                    center = Offset(center.x + 1.dp.toPx(), center.y + 2.dp.toPx())
                )

                // Draw main base orb sphere
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color.White,
                            Color(0xFFF1F5F9),
                            Color(0xFFCBD5E1),
                            Color(0xFF64748B)
                        ),
                        center = Offset(center.x - globeRadius * 0.35f, center.y - globeRadius * 0.35f),
                        radius = globeRadius * 1.2f
                    ),
                    radius = globeRadius,
                    center = center
                )

                // Draw glowing core white core
                drawCircle(
                    color = Color.White.copy(alpha = 0.9f),
                    radius = globeRadius * 0.22f,
                    center = Offset(center.x - globeRadius * 0.35f, center.y - globeRadius * 0.35f)
                )

                // Draw a glass highlight band across the upper part of the dial
                val shadowPath = Path().apply {
                    // The highlight is a crescent. An outer curve runs left to right across the
                    // upper dial, a line steps inward, and an inner curve returns right to left.
                    moveTo(center.x - outerRadius + 10.dp.toPx(), center.y - outerRadius * 0.35f)
                    cubicTo(
                        center.x - outerRadius * 0.5f, center.y - outerRadius * 0.9f,
                        center.x + outerRadius * 0.5f, center.y - outerRadius * 0.9f,
                        center.x + outerRadius - 10.dp.toPx(), center.y - outerRadius * 0.35f
                    )
                    // The 22dp inset here, against 10dp on the outer curve, makes the band taper
                    // at its two ends.
                    lineTo(center.x + outerRadius - 22.dp.toPx(), center.y - outerRadius * 0.25f)
                    cubicTo(
                        center.x + outerRadius * 0.4f, center.y - outerRadius * 0.7f,
                        center.x - outerRadius * 0.4f, center.y - outerRadius * 0.7f,
                        center.x - outerRadius + 22.dp.toPx(), center.y - outerRadius * 0.25f
                    )
                    // Closes the shape back to the starting point so it can be filled.
                    close()
                }
                // The vertical gradient has no explicit bounds, so it spans the drawing area's
                // height. The band therefore goes from a faint white at the top of the canvas
                // toward transparent.
                drawPath(
                    shadowPath,
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.16f),
                            Color.Transparent
                        )
                    )
                )
            }

            // Text values floating inside the gauge
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Below 1000 the value shows one decimal; from 1000 up it uses grouping and no
                // decimals. So 845.26 shows as "845.3" and 12345.6 as "12,346". With no locale
                // passed, String.format uses the default locale's separators.
                Text(
                    text = if (displayLux < 1000) String.format("%.1f", displayLux) else String.format("%,.0f", displayLux),
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace
                )
                // Shows "LX" or "FC" to match the converted number above it.
                Text(
                    text = unitLabel.uppercase(),
                    color = SurvivalAmber,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        // 3. Category Status Panel
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(4.dp, RoundedCornerShape(10.dp)),
            colors = CardDefaults.cardColors(containerColor = TacticalSurface),
            border = androidx.compose.foundation.BorderStroke(1.dp, categoryColor)
        ) {
            // The category colour tints the card border, icon and label, so all three change
            // together when lux crosses a threshold.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.LightMode,
                    contentDescription = null,
                    tint = categoryColor
                )
                Spacer(modifier = Modifier.width(10.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    // Kept to one line so the longest category labels do not change the card's
                    // height.
                    Text(
                        text = categoryLabel,
                        color = categoryColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                    // Example: ev100 of 2.0 renders as "EV ≈ 2.0 @ ISO 100".
                    Text(
                        text = String.format("Ambient Illuminance • EV ≈ %.1f @ ISO 100", ev100),
                        color = Color.LightGray,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // 4. Min / Avg / Peak Statistics Cards Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // MIN LUX
            Card(
                modifier = Modifier.weight(1f),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = androidx.compose.foundation.BorderStroke(1.dp, TacticalBorder)
            ) {
                // The three statistic cards share weight(1f), so they split the row width equally
                // after the 8dp gaps.
                Column(
                    modifier = Modifier.padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("MIN", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // "--" appears only while minLux still holds its sentinel. toInt truncates, so
                    // 0.9 lx shows as "0 lx".
                    Text(
                        text = if (minLux.floatValue < Float.MAX_VALUE) "${minLux.floatValue.toInt()} lx" else "--",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // AVG LUX
            Card(
                modifier = Modifier.weight(1f),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = androidx.compose.foundation.BorderStroke(1.dp, TacticalBorder)
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("AVERAGE", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // Truncated like the other statistics. It shows "0 lx" before any reading and
                    // right after a reset.
                    Text(
                        text = "${avgLux.toInt()} lx",
                        color = SurvivalAmber,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // PEAK LUX
            Card(
                modifier = Modifier.weight(1f),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = androidx.compose.foundation.BorderStroke(1.dp, TacticalBorder)
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("PEAK", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // Shows 0 lx until a positive reading arrives.
                    Text(
                        text = "${peakLux.floatValue.toInt()} lx",
                        color = Color(0xFFFBBF24),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // 5. Technical / scanning advice
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .shadow(6.dp, RoundedCornerShape(12.dp)),
            colors = CardDefaults.cardColors(containerColor = TacticalSurface),
            border = androidx.compose.foundation.BorderStroke(1.dp, TacticalBorder)
        ) {
            // Scrolls within the weighted card, so the guideline text stays readable when little
            // height is left for it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(14.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "📷 PHOTOGRAPHIC MATRIX GUIDELINE",
                    color = TacticalCyan,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(bottom = 8.dp)
                )

                Spacer(modifier = Modifier.height(10.dp))
                // Static guidance text; it does not change with the reading.
                Text(
                    text = "When macro imaging specific lighting conditions, balance secondary illuminants to balance 4500K-5600K day shades matrices.",
                    color = Color.Gray,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
