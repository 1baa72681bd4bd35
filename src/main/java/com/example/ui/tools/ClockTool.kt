/*
 * Renders a 24-hour clock screen. A one-second ticking state in ClockTool supplies the time, and
 * ClockFace draws it as HH:mm:ss text or as a canvas dial, each with a date line below. ClockTool
 * owns all the state (the current millis, face mode, colour theme, keep-awake and full-screen
 * flags), and the chips built with ClockChip and clockChipColors write to it. The keep-awake and
 * full-screen flags each key a DisposableEffect that changes the host Activity's window flag or
 * requested orientation and hands cleanup to a disposable object. In full-screen mode the
 * composable returns early after drawing only the face, so the controls are not composed until the
 * user taps or presses Back.
 */
package com.example.ui.tools

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun AwakeLabel() {
    // No wrapping and a single line keep the label intact inside the narrow chip.
    Text("AWAKE", fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, fontSize = 10.sp, softWrap = false, maxLines = 1)
}

/**
 * The receiver is BoxScope, so callers must be inside a Box, as the full-screen button is; icon
 * and text use the background colour to contrast with the theme-coloured button.
 */
@Composable
fun BoxScope.FullScreenLabel() {
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically, modifier = Modifier) {
        Icon(Icons.Default.Fullscreen, contentDescription = null, tint = TacticalObsidian)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "FULL SCREEN CLOCK VIEW",
            color = TacticalObsidian,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * 24-hour tactical clock: a digital or analog face in four colour themes, an AWAKE toggle that
 * keeps the screen on, and a full-screen landscape view that a tap or Back leaves.
 */
@Composable
fun ClockTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // Null when the tool is not hosted by an Activity; the window and orientation calls then do
    // nothing.
    val activity = LocalContext.current as? Activity

    // Seeded with the current time so the first frame already shows it; the ticker below then
    // keeps rewriting it.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // All screen state is remembered here, above the full-screen branch, so leaving full screen
    // brings back the same mode, theme and toggle.
    var faceMode by remember { mutableStateOf(ClockFaceMode.DIGITAL) }
    var theme by remember { mutableStateOf(ClockColorTheme.AMBER) }
    var keepAwake by remember { mutableStateOf(false) }
    var isFullScreen by remember { mutableStateOf(false) }

    // Ticks on each whole second, so the seconds digit and hand change together with the wall
    // clock.
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            // Sleeps until the next whole second: when now % 1000 is 250, the delay is 750 ms, and
            // an exact boundary gives a full 1000 ms. The loop ends only when the effect's
            // coroutine is cancelled as the tool leaves composition.
            delay(1000L - now % 1000L)
        }
    }

    // Keyed on keepAwake: each toggle disposes the previous effect through its
    // KeepScreenOnDisposable before this block runs again, and the flag is added only when the
    // toggle is on.
    DisposableEffect(keepAwake) {
        if (keepAwake) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(activity)
    }

    // Same pattern for orientation: entering full screen requests sensor-driven landscape, and
    // each change of the flag first runs the previous OrientationResetDisposable.
    DisposableEffect(isFullScreen) {
        if (isFullScreen) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        OrientationResetDisposable(activity)
    }

    // Intercepts Back only in full screen; otherwise Back is left to other handlers.
    BackHandler(enabled = isFullScreen) { isFullScreen = false }

    if (isFullScreen) {
        // Only the clock is shown, its digits sized to the width; a tap anywhere returns to the
        // controls.
        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable { isFullScreen = false }
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Example: a 780 dp wide box gives 150 sp digits, so the eight characters of HH:mm:ss
            // roughly span the line, and the date below is a quarter of that size.
            ClockFace(now, faceMode, theme, timeSize = (maxWidth.value / 5.2f).sp)
        }
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = SurvivalAmber)
            }
            Spacer(modifier = Modifier.width(4.dp))
            Column {
                Text(
                    text = "TACTICAL CLOCK",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = "24H MILITARY TIME",
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // The weighted card takes all the height left after the header and controls, so the face
        // grows on taller screens.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            colors = CardDefaults.cardColors(containerColor = TacticalSurface),
            border = BorderStroke(1.dp, TacticalBorder)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // A fixed 56 sp inside the card, which gives a 14 sp date line.
                ClockFace(now, faceMode, theme, timeSize = 56.sp)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Face mode and the keep-awake toggle share one row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Chips follow the enum's declaration order and use the constant names as labels; each
            // is tinted with the current theme colour.
            ClockFaceMode.entries.forEach { mode ->
                ClockChip(mode.name, faceMode == mode, theme.primary) { faceMode = mode }
            }
            // The weighted spacer pushes the AWAKE chip to the right end of the row.
            Spacer(modifier = Modifier.weight(1f))
            FilterChip(
                selected = keepAwake,
                onClick = { keepAwake = !keepAwake },
                label = { AwakeLabel() },
                colors = clockChipColors(theme.primary),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = keepAwake,
                    borderColor = TacticalBorder,
                    selectedBorderColor = theme.primary
                )
            )
        }

        // Scrolls sideways because the theme chips may not fit the width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each theme chip is tinted with its own primary colour, so it previews that theme
            // before selection.
            ClockColorTheme.entries.forEach { t ->
                ClockChip(t.label, theme == t, t.primary) { theme = t }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Tapping anywhere on this bar enters full screen, which the orientation effect above
        // turns into a landscape request.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(theme.primary)
                .clickable { isFullScreen = true },
            contentAlignment = Alignment.Center
        ) {
            FullScreenLabel()
        }
    }
}

@Composable
private fun ClockChip(text: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    // Border and colours depend on selected, so a chip's look follows the state its caller passes
    // in.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, fontSize = 11.sp, fontFamily = FontFamily.Monospace, softWrap = false, maxLines = 1) },
        colors = clockChipColors(accent),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = TacticalBorder,
            selectedBorderColor = accent
        )
    )
}

/**
 * Unselected chips share the surface colour; a selected chip gets the accent at 25% alpha behind
 * accent-coloured text.
 */
@Composable
private fun clockChipColors(accent: Color) = FilterChipDefaults.filterChipColors(
    containerColor = TacticalSurface,
    labelColor = Color.LightGray,
    selectedContainerColor = accent.copy(alpha = 0.25f),
    selectedLabelColor = accent
)

/**
 * Digital HH:mm:ss over the date, or an analog dial over the date; the date is a quarter of
 * timeSize.
 */
@Composable
private fun ClockFace(now: Long, faceMode: ClockFaceMode, theme: ClockColorTheme, timeSize: TextUnit) {
    // A new Calendar in the default time zone on each call; HOUR_OF_DAY yields 0 to 23, matching
    // the 24-hour display.
    val cal = Calendar.getInstance().apply { timeInMillis = now }
    val hours = cal.get(Calendar.HOUR_OF_DAY)
    val minutes = cal.get(Calendar.MINUTE)
    val seconds = cal.get(Calendar.SECOND)
    // Locale.US fixes English names whatever the device locale; the pattern gives a three-letter
    // weekday, two-digit day, three-letter month and four-digit year, then the whole string is
    // uppercased.
    val date = SimpleDateFormat("EEE dd MMM yyyy", Locale.US).format(Date(now)).uppercase(Locale.US)

    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        if (faceMode == ClockFaceMode.DIGITAL) {
            // %02d pads each field to two digits, so 7:05:09 shows as 07:05:09.
            Text(
                text = "%02d:%02d:%02d".format(hours, minutes, seconds),
                color = theme.primary,
                fontSize = timeSize,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                softWrap = false,
                maxLines = 1
            )
        } else {
            // Weight without fill lets the square dial shrink to the height left in the column
            // after the date is measured; the test tag lets UI tests find the dial.
            Canvas(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .aspectRatio(1f)
                    .testTag("clock_analog_face")
            ) {
                val c = Offset(size.width / 2, size.height / 2)
                // Inset by 4 dp so the 3 dp outer stroke, centred on the radius, is not clipped at
                // the canvas edge.
                val r = size.minDimension / 2 - 4.dp.toPx()
                drawCircle(color = theme.secondary.copy(alpha = 0.6f), radius = r, center = c, style = Stroke(3.dp.toPx()))
                // 60 minute ticks; every fifth, an hour mark, is longer and in the primary colour.
                for (i in 0 until 60) {
                    // Tick i sits at i × 6°, so the 60 ticks cover one full turn.
                    val a = Math.toRadians(i * 6.0)
                    val hourMark = i % 5 == 0
                    // Hour marks start 14 dp inside the rim and minute ticks 6 dp inside; all of
                    // them end on the rim.
                    val inner = r - (if (hourMark) 14.dp else 6.dp).toPx()
                    drawLine(
                        color = if (hourMark) theme.primary else theme.secondary.copy(alpha = 0.5f),
                        start = Offset(c.x + inner * sin(a).toFloat(), c.y - inner * cos(a).toFloat()),
                        end = Offset(c.x + r * sin(a).toFloat(), c.y - r * cos(a).toFloat()),
                        strokeWidth = (if (hourMark) 3.dp else 1.dp).toPx()
                    )
                }
                // Angles run clockwise from twelve; hour and minute hands also creep with the
                // smaller units.
                fun hand(degrees: Double, length: Float, width: Float, color: Color) {
                    // x uses sin and y subtracts cos, so 0° points to twelve and 90° to three on a
                    // screen whose y grows downward.
                    val a = Math.toRadians(degrees)
                    drawLine(
                        color = color,
                        start = c,
                        end = Offset(c.x + length * sin(a).toFloat(), c.y - length * cos(a).toFloat()),
                        strokeWidth = width,
                        cap = StrokeCap.Round
                    )
                }
                // The hour hand moves 30° per hour plus a share of the minutes: 15:30 gives (3 +
                // 0.5) × 30 = 105°.
                hand((hours % 12 + minutes / 60.0) * 30.0, r * 0.5f, 6.dp.toPx(), theme.primary)
                // The minute hand moves 6° per minute plus a share of the seconds: 30 min 45 s
                // gives 184.5°.
                hand((minutes + seconds / 60.0) * 6.0, r * 0.75f, 4.dp.toPx(), theme.primary)
                // The second hand uses whole seconds only, so it jumps 6° on each tick.
                hand(seconds * 6.0, r * 0.85f, 2.dp.toPx(), theme.secondary)
                // The hub is drawn last so it covers the point where all three hands start.
                drawCircle(color = theme.primary, radius = 5.dp.toPx(), center = c)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = date,
            color = theme.secondary,
            fontSize = timeSize * 0.25f,
            fontFamily = FontFamily.Monospace
        )
    }
}
