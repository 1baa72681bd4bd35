/*
 * Shows the user's position, a zoomable topographic map, the breadcrumb trail, saved waypoints and
 * sent distress messages in one scrolling column. The screen collects four view-model flows into
 * Compose state, so any new emission recomposes it. Terrain choice, zoom, pan and dialog
 * visibility are held only in this composition. The map canvas draws the contour lines from
 * `TopoMapEngine` first, then places trail and waypoints relative to an origin using
 * `projectOnMap`, with the same zoom and pan feeding both. Buttons call back into the view model,
 * and `AddWaypointDialog` passes its fields to `addWaypoint`.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsNotFixed
import androidx.compose.material.icons.filled.SatelliteAlt
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.local.WaypointCategory
import com.example.location.TerrainProfile
import com.example.location.TopoMapEngine
import com.example.ui.theme.EmergencyDistressCrimson
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalObsidian
import com.example.viewmodel.SurvivalTab
import com.example.viewmodel.SurvivalViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RescueMapScreen(
    viewModel: SurvivalViewModel,
    modifier: Modifier = Modifier
) {
    // Each `collectAsState` turns a view-model flow into state read during composition, so the
    // readout, map and lists below recompose whenever GPS, waypoints, trail or logs change.
    val gps by viewModel.locationManager.gpsState.collectAsState()
    val waypoints by viewModel.waypoints.collectAsState()
    val breadcrumbs by viewModel.breadcrumbs.collectAsState()
    val rescueLogs by viewModel.rescueLogs.collectAsState()

    // Map-only state is kept in `remember`, so it lasts across recompositions but is lost when the
    // screen leaves composition; the view model never sees terrain, zoom or pan.
    var profile by remember { mutableStateOf(TerrainProfile.ALPINE_SUMMIT) }
    // Zoom starts at 1x, which is 1 px per metre for the projected trail and waypoints; the
    // gesture handler keeps it within 0.5x to 4x.
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    var showAddWaypoint by remember { mutableStateOf(false) }

    // The native `Paint` used for contour elevation labels needs pixels, so the 9 sp label size is
    // converted with the current density and font scale.
    val labelSizePx = with(LocalDensity.current) { 9.sp.toPx() }
    // Keyed on the pixel size so a density or font-scale change rebuilds the paint; otherwise the
    // same `Paint` object is reused on every frame.
    val elevationPaint = remember(labelSizePx) {
        android.graphics.Paint().apply {
            color = SurvivalAmberBright.toArgb()
            textSize = labelSizePx
            isAntiAlias = true
        }
    }
    // Created once per composition instead of on every recomposition; `Locale.US` keeps month
    // abbreviations in English whatever the device language, for example "Mar 04 14:05:09".
    val timeFormat = remember { SimpleDateFormat("MMM dd HH:mm:ss", Locale.US) }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Below 360 dp of available width the column uses tighter padding and smaller fonts for
        // coordinates and chips.
        val isVerySmall = maxWidth < 360.dp

        // The 600 dp cap, combined with `TopCenter` alignment on the outer box, keeps content
        // centred on wide screens instead of stretching it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 600.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (isVerySmall) 10.dp else 16.dp, vertical = 12.dp)
        ) {
            // 1. GPS readout
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("gps_readout"),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = if (gps.hasFix) Icons.Filled.GpsFixed else Icons.Filled.GpsNotFixed,
                        contentDescription = null,
                        tint = if (gps.hasFix) FieldMedicGreen else SurvivalAmber,
                        modifier = Modifier.size(28.dp)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        // With a fix, coordinates are printed to five decimals with `Locale.US`,
                        // so the decimal separator is always a dot whatever the device locale.
                        if (gps.hasFix) {
                            Text(
                                text = "LAT %.5f  LON %.5f".format(Locale.US, gps.latitude, gps.longitude),
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                                fontSize = if (isVerySmall) 12.sp else 14.sp
                            )
                            Text(
                                text = "ALT %.0f m · ACC ±%.0f m".format(Locale.US, gps.altitudeMeters, gps.accuracyMeters),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        } else {
                            // Without a fix, `isGpsEnabled` separates a receiver that is still
                            // searching from one that is switched off.
                            Text(
                                text = if (gps.isGpsEnabled) "ACQUIRING GPS FIX..." else "GPS DISABLED",
                                fontWeight = FontWeight.Bold,
                                color = SurvivalAmber
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // The satellite screen is a sub-screen of this tab, with no bottom-bar item of its own.
            OutlinedButton(
                onClick = { viewModel.setTab(SurvivalTab.SATELLITE_SOS) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("open_satellite_button")
            ) {
                Icon(Icons.Filled.SatelliteAlt, contentDescription = null, tint = TacticalCyan, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("SATELLITE SOS", fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 2. Topographic map: terrain choice, pinch to zoom, drag to pan
            SectionLabel("TOPOGRAPHIC TERRAIN")
            // Each chip sets `profile`, which recomposes the canvas with a new terrain; the test
            // tag comes from the lowercased enum name.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                TerrainProfile.entries.forEach { option ->
                    FilterChip(
                        selected = option == profile,
                        onClick = { profile = option },
                        label = { Text(option.title, fontSize = if (isVerySmall) 11.sp else 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = SurvivalAmber.copy(alpha = 0.25f)),
                        modifier = Modifier.testTag("terrain_${option.name.lowercase()}")
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))

            // The `aspectRatio(1f)` makes the map square at full width, and clipping before the
            // background rounds both the fill and the drawn contours.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(TacticalObsidian)
                    .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
                    .pointerInput(Unit) {
                        // Keyed on `Unit`, so the detector is never restarted; it writes through
                        // the delegated state, which always reads current values. Zoom is
                        // multiplied by each pinch factor and clamped, so 3x times 1.5 gives 4.5,
                        // which is stored as 4. Pan accumulates in pixels without a limit.
                        detectTransformGestures { _, panChange, zoomChange, _ ->
                            zoom = (zoom * zoomChange).coerceIn(0.5f, 4f)
                            pan += panChange
                        }
                    }
                    .testTag("topo_map")
            ) {
                // Positions are placed around the current fix (else the trail's start) at 1 px per
                // metre at zoom 1; the fix sits where the terrain is centred.
                val origin = if (gps.hasFix) gps.latitude to gps.longitude
                else breadcrumbs.firstOrNull()?.let { it.latitude to it.longitude }
                    ?: waypoints.lastOrNull()?.let { it.latitude to it.longitude }
                // Drawing order sets stacking: contours at the bottom, then trail lines, trail
                // dots, waypoints, and the fix marker on top.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The engine receives the same zoom and pan as the markers, so terrain and
                    // positions move together while the user pinches or drags.
                    TopoMapEngine.generateContourLines(size.width, size.height, profile, zoom, pan).forEach { contour ->
                        val path = Path().apply {
                            // The first point starts the path and each later point adds a straight
                            // segment, so each contour is drawn as an open polyline.
                            contour.points.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
                        }
                        drawPath(
                            path,
                            color = SurvivalAmber.copy(alpha = if (contour.isIndexContour) 0.9f else 0.4f),
                            style = Stroke(width = if (contour.isIndexContour) 2.dp.toPx() else 1.dp.toPx())
                        )
                        // Only index contours are thicker, more opaque and labelled, which keeps
                        // the map readable; the label goes 3 dp right of the contour's first
                        // point, with that point's y as the text baseline.
                        if (contour.isIndexContour) {
                            val at = contour.points.first()
                            drawContext.canvas.nativeCanvas.drawText("${contour.elevationM}", at.x + 3.dp.toPx(), at.y, elevationPaint)
                        }
                    }
                    // With no fix, no trail and no waypoints there is no origin, so only terrain
                    // is drawn.
                    if (origin != null) {
                        // The origin point is placed at the canvas centre shifted by the pan,
                        // matching the pan passed to the contour generator.
                        val centre = Offset(size.width / 2f + pan.x, size.height / 2f + pan.y)
                        // A local helper so every position uses the same origin, centre and zoom.
                        fun place(lat: Double, lon: Double) = projectOnMap(lat, lon, origin.first, origin.second, centre, zoom)
                        // `zipWithNext` draws one segment between each pair of consecutive points:
                        // three crumbs give two lines. A single crumb gives none and is shown only
                        // as a dot.
                        val trail = breadcrumbs.map { place(it.latitude, it.longitude) }
                        trail.zipWithNext { a, b -> drawLine(TacticalCyan, a, b, strokeWidth = 3.dp.toPx()) }
                        trail.forEach { drawCircle(TacticalCyan, 3.5.dp.toPx(), it) }
                        // Each waypoint is filled with its category colour and given a black ring,
                        // so light colours such as `SHELTER` white stay visible against the
                        // contours.
                        waypoints.forEach { wp ->
                            val p = place(wp.latitude, wp.longitude)
                            drawCircle(waypointColor(wp.category), 6.dp.toPx(), p)
                            drawCircle(Color.Black, 6.dp.toPx(), p, style = Stroke(1.5.dp.toPx()))
                        }
                        // The white fix marker is drawn only with a live fix, because only then is
                        // the centre the user's own position rather than the first crumb or a
                        // waypoint.
                        if (gps.hasFix) {
                            drawCircle(Color.White, 8.dp.toPx(), centre, style = Stroke(2.dp.toPx()))
                            drawCircle(Color.White, 3.dp.toPx(), centre)
                        }
                    }
                }
                // Legend drawn over the canvas's top-left corner, outside the gesture math, so it
                // stays fixed while the map pans.
                Column(modifier = Modifier.padding(8.dp)) {
                    Text(profile.title, color = SurvivalAmberBright, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // Prints the base elevation and the base plus fifteen contour intervals. With
                    // a base of 1000 and an interval of 20 this reads "1000–1300 m · 20 m contours
                    // · 1.0x", zoom shown to one decimal.
                    Text(
                        text = "${profile.baseElevationM}–${profile.baseElevationM + 15 * profile.contourIntervalM} m · " +
                            "${profile.contourIntervalM} m contours · ${"%.1f".format(Locale.US, zoom)}x",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 10.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 3. Breadcrumb trail; a drop without a GPS fix is skipped by the view model.
            SectionLabel("BREADCRUMB TRAIL")
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        text = "${breadcrumbs.size} POINTS RECORDED",
                        fontWeight = FontWeight.Bold,
                        color = TacticalCyan,
                        modifier = Modifier.testTag("trail_count")
                    )
                    // Nothing is shown for an empty trail.
                    breadcrumbs.firstOrNull()?.let {
                        Text("START %.5f, %.5f".format(Locale.US, it.latitude, it.longitude), fontFamily = FontFamily.Monospace, fontSize = 11.sp)
                    }
                    // `LAST` appears only from two points up, so a single crumb is not listed
                    // twice as both start and last.
                    if (breadcrumbs.size > 1) {
                        val last = breadcrumbs.last()
                        Text("LAST  %.5f, %.5f".format(Locale.US, last.latitude, last.longitude), fontFamily = FontFamily.Monospace, fontSize = 11.sp)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Both buttons take weight 1 and share the row equally; `DROP` and `CLEAR`
                    // only forward to the view model, which decides what is recorded or removed.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { viewModel.recordBreadcrumbNow() },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("record_breadcrumb_button"),
                            colors = ButtonDefaults.buttonColors(containerColor = TacticalCyan, contentColor = Color.Black)
                        ) {
                            Icon(Icons.Filled.Timeline, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("DROP", fontWeight = FontWeight.Bold)
                        }
                        OutlinedButton(
                            onClick = { viewModel.clearBreadcrumbs() },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("clear_trail_button")
                        ) {
                            Text("CLEAR", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 4. Waypoints, newest first
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label box takes the remaining width, pushing the `MARK HERE` button to the
                // right edge; the count follows the collected list size.
                Box(modifier = Modifier.weight(1f)) { SectionLabel("WAYPOINTS (${waypoints.size})") }
                TextButton(
                    onClick = { showAddWaypoint = true },
                    modifier = Modifier.testTag("add_waypoint_button")
                ) {
                    Icon(Icons.Filled.AddLocationAlt, contentDescription = null, tint = SurvivalAmber, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("MARK HERE", color = SurvivalAmber, fontWeight = FontWeight.Bold)
                }
            }
            // The list is drawn in the order the flow emits it, with a dot in the same category
            // colour used on the map.
            waypoints.forEach { wp ->
                OutlinedCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .testTag("waypoint_item")
                ) {
                    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(12.dp)
                                .clip(CircleShape)
                                .background(waypointColor(wp.category))
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(wp.title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text(
                                text = "${wp.category.name} · %.5f, %.5f · %.0f m".format(Locale.US, wp.latitude, wp.longitude, wp.altitudeMeters),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // Blank notes, including whitespace only, add no line to the card.
                            if (wp.notes.isNotBlank()) {
                                Text(wp.notes, style = MaterialTheme.typography.bodySmall)
                            }
                            // The timestamp is read as epoch milliseconds by `Date` and shown with
                            // the shared formatter.
                            Text(timeFormat.format(Date(wp.timestamp)), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Deletion is by id, so two waypoints with the same title are removed
                        // separately; the description names the waypoint for screen readers.
                        IconButton(onClick = { viewModel.deleteWaypoint(wp.id) }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Delete ${wp.title}", tint = EmergencyDistressRed)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 5. Distress messages sent by SMS or satellite
            SectionLabel("RESCUE LOG (${rescueLogs.size})")
            // An empty log shows a hint instead, and the loop below then draws no cards.
            if (rescueLogs.isEmpty()) {
                Text(
                    "No distress messages sent yet.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Each log card shows channel and time in one row, with the full message below in
            // small monospace text.
            rescueLogs.forEach { log ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Row {
                            // The channel string is compared exactly: only "3GPP_NTN_SATELLITE"
                            // gets cyan, and any other channel value is shown in distress red.
                            Text(
                                log.channel,
                                color = if (log.channel == "3GPP_NTN_SATELLITE") TacticalCyan else EmergencyDistressRed,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Black,
                                modifier = Modifier.weight(1f)
                            )
                            Text(timeFormat.format(Date(log.timestamp)), style = MaterialTheme.typography.labelSmall)
                        }
                        Text(log.messageText, fontFamily = FontFamily.Monospace, fontSize = 10.sp)
                    }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // The dialog sits outside the column so it is not part of the scrolled content. Saving calls
    // `addWaypoint`, which takes no coordinates, and then hides the dialog. Cancelling only hides
    // it.
    if (showAddWaypoint) {
        AddWaypointDialog(
            onDismiss = { showAddWaypoint = false },
            onSave = { title, category, notes ->
                viewModel.addWaypoint(title, category, notes)
                showAddWaypoint = false
            }
        )
    }
}

/** Title, category and notes of a waypoint marked at the current position; a blank title is generated. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddWaypointDialog(onDismiss: () -> Unit, onSave: (String, WaypointCategory, String) -> Unit) {
    // These fields live inside the dialog, so they are discarded when `showAddWaypoint` turns
    // false. Each opening starts with an empty title, `CAMP` and empty notes.
    var title by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(WaypointCategory.CAMP) }
    var notes by remember { mutableStateOf("") }
    // Dismissing by back press or by tapping outside calls the same `onDismiss` as `CANCEL`, so
    // nothing is saved.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("📍 MARK WAYPOINT", color = SurvivalAmber, fontSize = 14.sp, fontWeight = FontWeight.Black)
                // Single line, so Enter cannot add a newline to the title; the notes field below
                // has no such limit.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("waypoint_title_field"),
                    label = { Text("Title", fontSize = 10.sp) },
                    singleLine = true
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Exactly one category is selected at a time; each chip is tinted with that
                    // category's map colour at 30 % alpha.
                    WaypointCategory.entries.forEach { option ->
                        FilterChip(
                            selected = option == category,
                            onClick = { category = option },
                            label = { Text(option.name, fontSize = 10.sp) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = waypointColor(option).copy(alpha = 0.3f)),
                            modifier = Modifier.testTag("waypoint_category_${option.name.lowercase()}")
                        )
                    }
                }
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("waypoint_notes_field"),
                    label = { Text("Notes", fontSize = 10.sp) },
                    textStyle = MaterialTheme.typography.bodySmall
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("CANCEL") }
                    // The current title, category and notes are passed unchanged, even if blank;
                    // the caller decides what a blank title becomes.
                    Button(
                        onClick = { onSave(title, category, notes) },
                        colors = ButtonDefaults.buttonColors(containerColor = SurvivalAmber, contentColor = Color.Black),
                        modifier = Modifier.testTag("save_waypoint_button")
                    ) {
                        Text("SAVE", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * An exhaustive `when` with no `else` branch, so adding a category fails to compile until it is
 * given a colour here. The same colour is used for map dots, list dots and dialog chips.
 */
private fun waypointColor(category: WaypointCategory): Color = when (category) {
    WaypointCategory.CAMP -> SurvivalAmber
    WaypointCategory.WATER -> TacticalCyan
    WaypointCategory.MEDICAL -> FieldMedicGreen
    WaypointCategory.TRAILHEAD -> SurvivalAmberBright
    WaypointCategory.SHELTER -> Color.White
    WaypointCategory.HAZARD -> EmergencyDistressCrimson
    WaypointCategory.DISTRESS -> EmergencyDistressRed
}

/** Flat-earth offset from the origin in metres, scaled by the map zoom (1 px per metre at 1x). */
private fun projectOnMap(lat: Double, lon: Double, originLat: Double, originLon: Double, centre: Offset, zoom: Float): Offset {
    // Degrees of longitude are converted to metres east and scaled by the cosine of the origin
    // latitude, because meridians converge. At latitude 60°, where the cosine is 0.5, a 0.001°
    // difference gives about 55.7 m.
    val eastM = (lon - originLon) * 111_320.0 * cos(Math.toRadians(originLat))
    // Degrees of latitude convert at a fixed rate, so a 0.001° difference is about 110.5 m north
    // wherever the origin is.
    val northM = (lat - originLat) * 110_540.0
    // Metres times zoom gives pixels. North is subtracted because screen y grows downward, so
    // 110.5 m north at 2x draws about 221 px above the centre.
    return Offset(centre.x + (eastM * zoom).toFloat(), centre.y - (northM * zoom).toFloat())
}
