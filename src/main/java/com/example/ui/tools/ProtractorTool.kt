/*
 * Renders a protractor screen where dragging on a dial sets an angle from 0 to 180 degrees, and
 * three cards show that angle in degrees, as its supplement, and in radians. One composable holds
 * all the state. angleDegrees is written by the drag handler and the preset buttons, and read by
 * the Canvas, the cards and the preset highlights. isCameraMode decides whether a CameraX
 * back-camera preview sits under the dial and whether the acrylic body is filled. The camera
 * toggle first goes through the runtime permission launcher, whose result can switch camera mode
 * on. The drag handler and the drawing block each compute the same pivot at half the width and 72%
 * of the height, so the needle follows the finger only while the two agree.
 */
package com.example.ui.tools

import android.Manifest
import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.ui.theme.EmergencyDistressCrimson
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import com.example.ui.theme.TacticalSurfaceVariant
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Tactical 3D acrylic protractor with an optional camera preview mode.
 */
@Composable
fun ProtractorTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // Used only for the permission check below; the camera factory works from the context it is
    // handed.
    val context = LocalContext.current
    // The camera preview is bound to this owner's lifecycle, so CameraX opens and stops the camera
    // as this owner starts and stops.
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // Both writers keep this in 0..180: drags outside the upper half are dropped, and every preset
    // lies in that range. It starts at 45, which equals a preset, so that button shows highlighted
    // on first display.
    var angleDegrees by remember { mutableFloatStateOf(45f) }
    // Set to true only once the permission is known to be granted, either in the launcher result
    // or by the toggle while permission is held. It starts false, so the tool opens on the solid
    // acrylic view.
    var isCameraMode by remember { mutableStateOf(false) }
    
    // Read once at first composition, because remember has no keys. A grant or revoke made
    // elsewhere while this screen stays composed is not seen until the launcher result writes the
    // value. It is held as State so that the camera branch recomposes when the result arrives.
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    
    // A grant sets both flags, so a single tap on the toggle ends in camera mode. A denial leaves
    // the mode off, and the next tap asks again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { granted: Boolean ->
            hasCameraPermission.value = granted
            if (granted) {
                isCameraMode = true
            }
        }
    )

    // Vertical order is header, then the viewport, which is weighted to take whatever height is
    // left, then the readout cards, then the preset row.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Toolbar header
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                }
                Spacer(modifier = Modifier.width(4.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "PROTRACTOR",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        color = Color.White
                    )
                    // The subtitle follows the mode flag, not the permission state.
                    Text(
                        text = if (isCameraMode) "3D CAMERA AUGMENTED GONIOMETER" else "3D ACRYLIC PRECISION GONIOMETER",
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        color = Color.Gray
                    )
                }
            }
            
            // Requests camera permission first, then toggles camera mode
            IconButton(
                onClick = {
                    if (!hasCameraPermission.value) {
                        // Camera mode is not changed here; only the launcher result can turn it on
                        // on this path.
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    } else {
                        // This branch is reached only while permission is held, so turning camera
                        // mode on here never shows a preview without permission.
                        isCameraMode = !isCameraMode
                    }
                }
            ) {
                // The icon and its tint reflect the mode only. Without permission it stays on the
                // off icon, even after a request.
                Icon(
                    imageVector = if (isCameraMode) Icons.Default.Videocam else Icons.Default.VideocamOff,
                    contentDescription = "Camera Mode",
                    tint = if (isCameraMode) FieldMedicGreen else Color.Gray
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Main Viewport with realistic 3D Acrylic Design
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .shadow(elevation = 12.dp, shape = RoundedCornerShape(16.dp))
                .background(
                    if (isCameraMode) Color.Transparent else Color(0xFF0F172A),
                    RoundedCornerShape(16.dp)
                )
                .border(
                    width = 1.5.dp,
                    color = Color(if (isCameraMode) 0xFF334155 else 0xFF1E293B),
                    shape = RoundedCornerShape(16.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Live camera feed behind the protractor
            if (isCameraMode && hasCameraPermission.value) {
                // The factory runs when this branch enters composition, not on every
                // recomposition, so the camera is bound once each time camera mode is entered.
                // Leaving the mode removes the view from composition.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        val previewView = PreviewView(ctx).apply {
                            // MATCH_PARENT makes the preview fill the rounded viewport behind the
                            // dial Canvas, which is composed after it and so draws on top.
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        }
                        val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
                        cameraProviderFuture.addListener({
                            // get() returns at once here, because the listener runs only after the
                            // future has completed. The main executor keeps the binding on the UI
                            // thread.
                            val cameraProvider = cameraProviderFuture.get()
                            // The Preview use case renders into the PreviewView's surface, which
                            // connects the camera output to the view returned by the factory.
                            val preview = Preview.Builder().build().also {
                                it.setSurfaceProvider(previewView.surfaceProvider)
                            }
                            try {
                                // Clears every use case already bound to this provider, so each
                                // entry into camera mode starts with nothing bound.
                                cameraProvider.unbindAll()
                                // Binds the back camera to this composition's lifecycle owner. Any
                                // exception thrown here, such as from a device with no back
                                // camera, is caught below.
                                cameraProvider.bindToLifecycle(
                                    lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview
                                )
                            } catch (exc: Exception) {
                                // Binding failures leave the preview blank
                            }
                        }, ContextCompat.getMainExecutor(ctx))
                        previewView
                    },
                    // Leaving camera mode or the tool lets go of the camera.
                    onRelease = { releaseCameraPreview(it.context) }
                )
            }

            // High fidelty physical protractor rendering
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("protractor_dial")
                    .pointerInput(Unit) {
                        // A drag anywhere on the canvas moves the needle, not only one that starts
                        // on the knob. The angle is recomputed from each absolute pointer
                        // position, so the drag delta is ignored. With a Unit key the detector is
                        // not restarted on recomposition, and it reads size on every event.
                        detectDragGestures { change: PointerInputChange, _ ->
                            change.consume()
                            // This pivot must stay identical to cx and cy in the drawing block, or
                            // the needle will not sit under the finger.
                            val protractorCenterX = size.width / 2f
                            val protractorCenterY = size.height * 0.72f // lower on screen like a physical protractor

                            val dx = change.position.x - protractorCenterX
                            // Subtracting in this order flips screen y, which grows downward, so
                            // points above the pivot give a positive dy and atan2 measures
                            // counterclockwise, as on a paper protractor.
                            val dy = protractorCenterY - change.position.y

                            // Calculate angle between positive x axis and point
                            val angleRad = atan2(dy, dx)
                            // For example, a finger 100px right of and 100px above the pivot gives
                            // atan2(100, 100) = π/4, which is 45°. Directly left at pivot height
                            // gives 180°, and any point below the flat edge gives a negative
                            // value.
                            val angleDeg = (angleRad * 180.0 / PI).toFloat()

                            // Only accept angles on the upper half
                            if (angleDeg in 0f..180f) {
                                // Negative angles from below the flat edge are rejected, so the
                                // needle stays at its last accepted value rather than snapping to
                                // 0 or 180.
                                angleDegrees = angleDeg
                            }
                        }
                    }
            ) {
                val cx = size.width / 2f
                // The same 72% height as the gesture pivot leaves room below the flat edge for the
                // base strip.
                val cy = size.height * 0.72f
                // For example, a 360dp-wide canvas gives 180 - 20 = 160dp. Below 240dp of width
                // the 100dp floor wins, and the scale reaches past the canvas sides.
                val radius = (size.width / 2f - 20.dp.toPx()).coerceAtLeast(100.dp.toPx())

                // Draw Transparent Acrylic Background with light borders
                val protractorPath = Path().apply {
                    // Compose arc angles run clockwise from three o'clock, so starting at 180 and
                    // sweeping 180 traces left, top, right: the upper half. The bounds are 4dp
                    // larger than the scale, so the body outline sits just outside the crystal
                    // edge.
                    arcTo(
                        rect = Rect(
                            left = cx - radius - 4.dp.toPx(),
                            top = cy - radius - 4.dp.toPx(),
                            right = cx + radius + 4.dp.toPx(),
                            bottom = cy + radius + 4.dp.toPx()
                        ),
                        startAngleDegrees = 180f,
                        sweepAngleDegrees = 180f,
                        forceMoveTo = false
                    )
                    // Together with the next line, this drops to 12dp below the pivot and runs
                    // back, giving the body a straight base strip under the flat edge, a D shape.
                    lineTo(cx + radius + 4.dp.toPx(), cy + 12.dp.toPx())
                    lineTo(cx - radius - 4.dp.toPx(), cy + 12.dp.toPx())
                    close()
                }
                
                // The body is filled only in plain mode, so the camera feed stays visible. The
                // edge, ticks, needle and hub are drawn in both modes.
                if (!isCameraMode) {
                    drawPath(
                        path = protractorPath,
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFF334155).copy(alpha = 0.25f),
                                Color(0xFF1E293B).copy(alpha = 0.45f)
                            )
                        )
                    )
                }

                // Acrylic crystal edge
                drawArc(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color(0xFF94A3B8), Color.White, Color(0xFF64748B))
                    ),
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(cx - radius, cy - radius),
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = 3.dp.toPx())
                )

                // Draw professional physical tick marks
                for (deg in 0..180 step 5) {
                    val rad = (deg * PI / 180.0).toFloat()
                    // The loop draws 37 ticks, one every 5° from 0 to 180. 90 is both a multiple
                    // of 45 and of 10; isMajor is tested first, so it gets the major length and
                    // colour.
                    val isMajor = deg % 45 == 0
                    val isMinor = deg % 10 == 0
                    
                    // Major ticks are 20dp, ticks every 10° are 13dp, and the remaining 5° ticks
                    // are 7dp.
                    val tickLen = if (isMajor) 20.dp.toPx() else if (isMinor) 13.dp.toPx() else 7.dp.toPx()
                    val tickColor = if (isMajor) {
                        SurvivalAmber
                    } else if (isMinor) {
                        Color.White
                    } else {
                        Color.Gray.copy(alpha = 0.7f)
                    }

                    // The inner end sits tickLen in from the scale radius and the outer end on it,
                    // so ticks point from the edge toward the pivot. y is subtracted because
                    // screen y grows downward.
                    val x1 = cx + (radius - tickLen) * cos(rad)
                    val y1 = cy - (radius - tickLen) * sin(rad)
                    val x2 = cx + radius * cos(rad)
                    val y2 = cy - radius * sin(rad)

                    // Stroke width is keyed on isMinor alone, so 0, 90 and 180 draw at 2dp while
                    // 45 and 135 draw at 1dp.
                    drawLine(
                        color = tickColor,
                        start = Offset(x1, y1),
                        end = Offset(x2, y2),
                        strokeWidth = if (isMinor) 2.dp.toPx() else 1.dp.toPx()
                    )
                }

                // Flat edge line (diameter)
                drawLine(
                    color = Color.White.copy(alpha = 0.85f),
                    start = Offset(cx - radius, cy),
                    end = Offset(cx + radius, cy),
                    strokeWidth = 2.5.dp.toPx()
                )

                // The Canvas reads angleDegrees, so every change redraws the dial. The sector
                // below uses a negative sweep, which runs counterclockwise on screen, from the
                // right-hand flat edge up to the needle.
                val rad = (angleDegrees * PI / 180.0).toFloat()

                // Measured angle sector, fading out from the hub
                drawArc(
                    brush = Brush.radialGradient(
                        colors = listOf(EmergencyDistressRed.copy(alpha = 0.35f), Color.Transparent),
                        center = Offset(cx, cy),
                        radius = radius * 0.9f
                    ),
                    startAngle = 0f,
                    sweepAngle = -angleDegrees,
                    useCenter = true,
                    topLeft = Offset(cx - radius * 0.9f, cy - radius * 0.9f),
                    size = Size(radius * 1.8f, radius * 1.8f)
                )

                // Needle tip sits slightly beyond the scale
                val needleLen = radius + 18.dp.toPx()
                // For example, at 90° cos is 0 and sin is 1, so the tip lies directly above the
                // pivot, needleLen away. The knob is centred on this same point.
                val x1 = cx + needleLen * cos(rad)
                val y1 = cy - needleLen * sin(rad)

                // Needle drop shadow
                drawLine(
                    color = Color.Black.copy(alpha = 0.5f),
                    start = Offset(cx + 2.dp.toPx(), cy + 2.dp.toPx()),
                    end = Offset(x1 + 2.dp.toPx(), y1 + 2.dp.toPx()),
                    strokeWidth = 4.dp.toPx(),
                    cap = StrokeCap.Round
                )
                // The real protractor needle
                drawLine(
                    brush = Brush.linearGradient(
                        colors = listOf(Color(0xFFFCA5A5), EmergencyDistressRed)
                    ),
                    start = Offset(cx, cy),
                    end = Offset(x1, y1),
                    strokeWidth = 3.5.dp.toPx(),
                    cap = StrokeCap.Round
                )

                // Brass center hub with rivet
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFFFFFBEB), Color(0xFFFBBF24), Color(0xFF78350F)),
                        center = Offset(cx - 3.dp.toPx(), cy - 3.dp.toPx()),
                        radius = 12.dp.toPx()
                    ),
                    radius = 11.dp.toPx(),
                    center = Offset(cx, cy)
                )
                // The hub and this rivet are drawn after the needle, and later draws paint over
                // earlier ones, so the hub covers the needle's root.
                drawCircle(
                    color = Color(0xFF451A03),
                    radius = 3.dp.toPx(),
                    center = Offset(cx, cy)
                )

                // Draggable knob at the needle tip, with its shadow
                drawCircle(
                    color = Color.Black.copy(alpha = 0.5f),
                    radius = 16.dp.toPx(),
                    center = Offset(x1 + 2.dp.toPx(), y1 + 2.dp.toPx())
                )
                // The knob marks the tip and has a shadow offset 2dp like the needle's. It has no
                // hit area of its own, since the whole canvas takes drags.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFFFCA5A5), EmergencyDistressRed, EmergencyDistressCrimson)
                    ),
                    radius = 14.dp.toPx(),
                    center = Offset(x1, y1)
                )
                // The white centre marks the exact point the angle is read at.
                drawCircle(
                    color = Color.White,
                    radius = 5.dp.toPx(),
                    center = Offset(x1, y1)
                )
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Tactical readings Panel
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Angle Card
            Card(
                modifier = Modifier.weight(1f).shadow(4.dp, RoundedCornerShape(10.dp)),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("ANGLE", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // String.format uses the default locale, so on some devices the decimal
                    // separator is a comma.
                    Text(
                        text = "${"%.1f".format(angleDegrees)}°",
                        color = SurvivalAmberBright,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // Supplement Card
            Card(
                modifier = Modifier.weight(1f).shadow(4.dp, RoundedCornerShape(10.dp)),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("SUPPLEMENT", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // The angle stays within 0..180, so this is never negative; for example, 45
                    // shows 135.0°.
                    Text(
                        text = "${"%.1f".format(180f - angleDegrees)}°",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // Radians Card
            Card(
                modifier = Modifier.weight(1f).shadow(4.dp, RoundedCornerShape(10.dp)),
                colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                border = BorderStroke(1.dp, TacticalBorder)
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("RADIANS", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // For example, 45° is 0.7854 rad, which shows as "0.79 rad".
                    Text(
                        text = "${"%.2f".format((angleDegrees * PI / 180.0).toFloat())} rad",
                        color = FieldMedicGreen,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Preset angle buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // All presets are whole numbers inside 0..180, so tapping one always gives a value the
            // dial accepts.
            val presets = listOf(30f, 45f, 60f, 90f, 120f, 135f)
            // A button highlights only when the angle equals its preset exactly. A tap sets that
            // exact value, while a drag seldom lands on one.
            presets.forEach { preset: Float ->
                OutlinedButton(
                    onClick = { angleDegrees = preset },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 6.dp),
                    border = BorderStroke(1.dp, if (angleDegrees == preset) SurvivalAmber else TacticalBorder),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (angleDegrees == preset) TacticalSurfaceVariant else TacticalSurface
                    )
                ) {
                    // toInt drops nothing, because each preset is whole. A single unwrapped line
                    // keeps labels such as 135° from breaking inside the six narrow, equally
                    // weighted buttons.
                    Text(
                        text = "${preset.toInt()}°",
                        fontSize = 11.sp,
                        color = if (angleDegrees == preset) SurvivalAmber else Color.Gray,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        softWrap = false
                    )
                }
            }
        }
    }
}
