/*
 * Shows a GPS speedometer: a DisposableEffect registers a location listener for as long as
 * fine-location permission is held, and the listener writes speed, max speed, last fix and trip
 * distance into state that this screen owns. Composition reads that state, scales it by the
 * selected SpeedUnit for display, and fills a 240° dial whose scale stays fixed in m/s. Resetting
 * the trip zeroes max speed and distance and forgets the last fix, while changing the unit only
 * changes what is shown. When the permission is missing a prompt asks for it, and a grant restarts
 * the effect.
 */
package com.example.ui.tools

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import com.example.ui.theme.TacticalSurfaceVariant

/**
 * GPS velocimeter with max speed and a trip odometer, shown in any SpeedUnit.
 */
@Composable
fun SpeedometerTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val context = LocalContext.current

    // All readings are kept in SI units (m/s and metres); the selected unit only scales the display.
    val currentSpeedMps = remember { mutableFloatStateOf(0f) }
    val maxSpeedMps = remember { mutableFloatStateOf(0f) }
    // Null until the first fix and again after a trip reset; the status line under the dial reads
    // it to tell whether GPS is locked.
    val lastLocation = remember { mutableStateOf<Location?>(null) }
    // A Double, so many small per-fix distances add up over a long trip with less rounding than a
    // Float would give.
    val totalDistanceMeters = remember { mutableDoubleStateOf(0.0) }
    // Changing it rescales the display but leaves every stored value untouched.
    var unit by remember { mutableStateOf(SpeedUnit.KMH) }

    // Checked once, on first composition; afterwards only the launcher's result changes it.
    val hasPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Granting flips the flag, which re-keys the DisposableEffect and registers the listener
    // straight away.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { granted: Boolean -> hasPermission.value = granted }
    )

    // Keyed on the permission, so granting it starts GPS updates without leaving the screen.
    DisposableEffect(hasPermission.value) {
        // Without permission nothing is registered, but an effect result must still be returned,
        // hence the no-op one.
        if (!hasPermission.value) return@DisposableEffect SpeedometerToolNoopDisposable()
        // The as? cast yields null instead of throwing if the service is absent or of another
        // type, and the ?. call below then skips the request.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // The listener gets the four state holders by reference, so its writes update this screen
        // directly.
        val listener = SpeedometerToolListener(currentSpeedMps, maxSpeedMps, lastLocation, totalDistanceMeters)
        try {
            // GPS provider only, at most about one update per 1000 ms, with a 0 m minimum distance
            // so updates keep coming while standing still.
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
        } catch (e: SecurityException) {
            // Permission revoked in the meantime: the gauge stays at its last values
        }
        // The returned result holds the manager and listener; Compose disposes it when the
        // permission flag changes or the screen leaves composition, and the next run builds a new
        // one.
        SpeedometerToolListenerDisposable(locationManager, listener)
    }

    // Conversion happens only at display time, the stored m/s value times the unit's
    // multiplierFromMps, so switching units back and forth never compounds rounding.
    val displaySpeed = currentSpeedMps.floatValue * unit.multiplierFromMps
    // The dial spans 0 to 200 km/h (55.6 m/s) whatever unit is shown.
    val dialProgress = (currentSpeedMps.floatValue / 55.56f).coerceIn(0f, 1f)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = SpeedometerToolComposables.arrowBackIcon)
                Spacer(modifier = Modifier.width(4.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "SPEEDOMETER",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "GPS VELOCIMETER & TRIP ODOMETER",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            // Reset trip clears max speed and distance; lastLocation is dropped too, so the next
            // fix starts a new leg instead of adding the distance travelled since the reset.
            IconButton(
                onClick = {
                    maxSpeedMps.floatValue = 0f
                    totalDistanceMeters.doubleValue = 0.0
                    lastLocation.value = null
                },
                content = SpeedometerToolComposables.resetTripIcon
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // The prompt appears only while permission is missing; the dial and trip cards stay
        // visible below it at their last values.
        if (!hasPermission.value) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                PermissionPrompt(
                    message = "Location access is needed to measure speed from GPS.",
                    buttonColor = SurvivalAmber,
                    onRequest = { permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION) },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    buttonContent = SpeedometerToolComposables.enableGpsButtonText
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Speed dial: a 240° arc from lower left over the top, like the light meter's gauge
        Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Inset by 12 dp so the 14 dp stroke, centred on the radius, stays inside the box;
                // in the 240 dp box the radius is 108 dp.
                val radius = size.minDimension / 2f - 12.dp.toPx()
                val topLeft = Offset(size.width / 2f - radius, size.height / 2f - radius)
                // The track: angles run clockwise from three o'clock, so 150° starts at lower left
                // and the 240° sweep ends at lower right.
                drawArc(
                    color = TacticalSurfaceVariant,
                    startAngle = 150f,
                    sweepAngle = 240f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = 14.dp.toPx(), cap = StrokeCap.Round)
                )
                // Sweep is dialProgress times 240°: 13.89 m/s gives 0.25 and a 60° arc, and
                // anything at or above 55.56 m/s fills the whole track.
                drawArc(
                    color = SurvivalAmber,
                    startAngle = 150f,
                    sweepAngle = dialProgress * 240f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = 14.dp.toPx(), cap = StrokeCap.Round)
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Shows the unit-scaled speed with one decimal; the dial behind it stays on its
                // fixed m/s scale.
                Text(
                    text = "%.1f".format(displaySpeed),
                    color = Color.White,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = unit.label,
                    color = SurvivalAmber,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // Reads only lastLocation: it shows GPS LOCK once that is set and goes back to
                // waiting after a trip reset, until lastLocation is set again.
                Text(
                    text = if (lastLocation.value == null) "WAITING FOR GPS FIX" else "GPS LOCK",
                    color = Color.Gray,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Max speed and trip distance cards
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Equal weights give the two cards half the row each.
            Card(
                modifier = Modifier.weight(1f),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("MAX SPEED", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // Max speed is stored in m/s and converted here with the same multiplier as
                    // the live speed.
                    Text(
                        text = "%.1f %s".format(maxSpeedMps.floatValue * unit.multiplierFromMps, unit.label),
                        color = SurvivalAmberBright,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            Card(
                modifier = Modifier.weight(1f),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("TRIP", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // Distance uses the unit's own distance multiplier and label, separate from
                    // the speed multiplier, shown with two decimals.
                    Text(
                        text = "%.2f %s".format(
                            totalDistanceMeters.doubleValue * unit.distMultiplierFromMeters,
                            unit.distLabel
                        ),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Unit selector
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // One equal-width button per SpeedUnit entry, in declaration order; the selected one
            // gets an amber border and text and a lighter container.
            SpeedUnit.entries.forEach { option: SpeedUnit ->
                OutlinedButton(
                    onClick = { unit = option },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 6.dp),
                    border = BorderStroke(1.dp, if (unit == option) SurvivalAmber else TacticalBorder),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (unit == option) TacticalSurfaceVariant else TacticalSurface
                    )
                ) {
                    // Kept to a single unwrapped line so a long label cannot grow the narrow
                    // button's height.
                    Text(
                        text = option.label,
                        fontSize = 11.sp,
                        color = if (unit == option) SurvivalAmber else Color.Gray,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        softWrap = false
                    )
                }
            }
        }
    }
}
