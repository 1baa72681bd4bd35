/*
 * Shows a two-axis bubble level: an accelerometer listener feeds two float states, the composable
 * subtracts a user-set tare from them, and the result drives a vial drawing, a LEVEL / NOT LEVEL
 * sign and two numeric readouts. The raw states are created and remembered in BubbleLevelTool,
 * handed to BubbleLevelListener when the effect registers it, and read on every recomposition. The
 * tare pair is written only by the tare button. Registration sits in a DisposableEffect keyed on
 * Unit, so it runs once when the screen enters composition, and its disposal is handed to
 * SensorListenerDisposable.
 */
package com.example.ui.tools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Exposure
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import kotlin.math.abs

@Composable
fun BubbleLevelBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = SurvivalAmber)
}

@Composable
fun BubbleLevelTareIcon() {
    Icon(Icons.Default.Exposure, contentDescription = "Tare / Zero", tint = SurvivalAmber)
}

/** Tilt, in degrees, at which the bubble reaches the vial's rim. */
private const val BUBBLE_RANGE_DEG = 15f

/**
 * Two-axis bubble level from the accelerometer: roll (X) and pitch (Y) in degrees, a tare that
 * zeroes the current tilt, and a LEVEL sign within ±1° on both axes.
 */
@Composable
fun BubbleLevelTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // Read during composition; the effect below captures this context to look up the sensor
    // service.
    val context = LocalContext.current
    // Kept as state objects rather than delegated properties because the listener receives the
    // holders themselves; reading floatValue below makes the screen recompose whenever either
    // value changes.
    val rawRoll = remember { mutableFloatStateOf(0f) }
    val rawPitch = remember { mutableFloatStateOf(0f) }
    // Tare offsets start at zero, so until the tare button is pressed the shown angles equal the
    // raw ones.
    var tareRoll by remember { mutableFloatStateOf(0f) }
    var tarePitch by remember { mutableFloatStateOf(0f) }

    // Without a sensor service or accelerometer nothing is registered and both angles stay 0.
    DisposableEffect(Unit) {
        // The safe cast yields null instead of throwing if the service is absent or of another
        // type, and the ?. chain below then skips registration.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val listener = BubbleLevelListener(rawRoll, rawPitch)
        sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            // SENSOR_DELAY_UI asks for an event rate suited to screen updates rather than the
            // fastest one.
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
        }
        // The returned object is the effect's disposal result, called when the tool leaves
        // composition; it receives the same manager, possibly null, and the same listener used
        // here.
        SensorListenerDisposable(sensorManager, listener)
    }

    // Example: raw roll 3.2 with tare 2.5 gives 0.7, inside the band; with raw pitch -0.4 and tare
    // 0 both axes pass and isLevel is true.
    val roll = rawRoll.floatValue - tareRoll
    val pitch = rawPitch.floatValue - tarePitch
    // The bounds are strict: a reading of exactly 1.0 on either axis counts as not level.
    val isLevel = abs(roll) < 1f && abs(pitch) < 1f
    // One colour choice feeds the bubble, the target ring and the status text, so all three switch
    // together.
    val accent = if (isLevel) FieldMedicGreen else SurvivalAmber

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { BubbleLevelBackIcon() }
                Spacer(modifier = Modifier.width(4.dp))
                Column {
                    Text(
                        text = "BUBBLE LEVEL",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "2D SURFACE CLINOMETER",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            // The current raw tilt becomes the new zero.
            IconButton(onClick = {
                tareRoll = rawRoll.floatValue
                tarePitch = rawPitch.floatValue
            }) { BubbleLevelTareIcon() }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Round vial: the bubble drifts to the raised side, clamped to the rim.
        Canvas(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .weight(1f, fill = false)
                .aspectRatio(1f)
        ) {
            val c = Offset(size.width / 2, size.height / 2)
            val r = size.minDimension / 2
            // The bubble radius scales with the vial, so the drawing keeps its proportions at any
            // canvas size.
            val bubbleR = r * 0.14f
            drawCircle(color = TacticalSurface, radius = r, center = c)
            drawCircle(color = TacticalBorder, radius = r, center = c, style = Stroke(3.dp.toPx()))
            // Inner guide ring at half the radius; with a travel of 0.86 r, a bubble centre
            // reaches it at about 8.7° of tilt on one axis.
            drawCircle(color = TacticalBorder, radius = r * 0.5f, center = c, style = Stroke(1.dp.toPx()))
            // Target ring slightly larger than the bubble, so a centred bubble sits just inside
            // it.
            drawCircle(color = accent, radius = bubbleR * 1.3f, center = c, style = Stroke(2.dp.toPx()))
            drawLine(TacticalBorder, Offset(c.x - r, c.y), Offset(c.x + r, c.y), strokeWidth = 1.dp.toPx())
            drawLine(TacticalBorder, Offset(c.x, c.y - r), Offset(c.x, c.y + r), strokeWidth = 1.dp.toPx())
            // Largest offset of the bubble centre; at full deflection the whole bubble still lies
            // inside the rim.
            val travel = r - bubbleR
            // Each axis maps linearly onto travel and is clamped: roll 7.5° moves the bubble right
            // by half of travel, and 30° stops it at the rim. Pitch is subtracted because screen y
            // grows downward, so positive pitch moves the bubble up.
            val bubble = Offset(
                c.x + (roll / BUBBLE_RANGE_DEG).coerceIn(-1f, 1f) * travel,
                c.y - (pitch / BUBBLE_RANGE_DEG).coerceIn(-1f, 1f) * travel
            )
            // Drawn last and partly transparent, so it lies over the cross-hairs and rings while
            // they still show through.
            drawCircle(color = accent.copy(alpha = 0.8f), radius = bubbleR, center = bubble)
        }

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = if (isLevel) "LEVEL" else "NOT LEVEL",
            color = accent,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Both readouts show the tared values, not the raw ones.
            TiltReadout("X ROLL", roll, Modifier.weight(1f))
            TiltReadout("Y PITCH", pitch, Modifier.weight(1f))
        }
    }
}

@Composable
private fun TiltReadout(label: String, degrees: Float, modifier: Modifier) {
    // The caller's modifier, a weight in the readout row, sets the card's width.
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = TacticalSurface),
        border = BorderStroke(1.dp, TacticalBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = label, color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            // String.format uses the default locale, so the decimal separator follows the device
            // ("0.7°" or "0,7°"); with one decimal place, -0.04 shows as "-0.0°".
            Text(
                text = "%.1f°".format(degrees),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
