/*
 * Shows the back camera in a rounded frame, with zoom, torch and colour-filter controls around it.
 * Camera setup goes through bindCameraPreview, whose callback stores the CameraControl and the
 * reported maximum zoom in state. The torch toggle and the zoom slider then drive that control
 * directly. The chosen filter is Compose state read by the AndroidView update block, so each
 * change re-runs the block and swaps the view's layer paint. Without camera permission the frame
 * holds a prompt instead, and a granted result switches it to the preview on the next
 * recomposition.
 */
package com.example.ui.tools

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface

/**
 * Back-camera magnifier with up to 10x zoom, the torch and colour filters.
 */
@Composable
fun MagnifierTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // The lifecycle owner taken here is the one the camera gets bound to, so the preview follows
    // that owner's lifecycle.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Set once the camera is bound; zoom and torch do nothing until then.
    val cameraControl = remember { mutableStateOf<CameraControl?>(null) }
    // Starts at the slider's top value of 10. It is replaced by the camera's reported maximum when
    // a zoom state is available at bind time; if none is, the cap stays 10.
    var maxZoom by remember { mutableFloatStateOf(10f) }
    // This is the slider position, which can exceed what the camera applies. Only the value sent
    // to the camera is capped.
    var zoom by remember { mutableFloatStateOf(1f) }
    var torchOn by remember { mutableStateOf(false) }
    // Read inside the AndroidView update block, so changing it re-runs that block.
    var filter by remember { mutableStateOf(MagnifierFilter.NORMAL) }
    // Set from bindCameraPreview's failure callback, and then a notice is drawn over the preview
    // area.
    var cameraFailed by remember { mutableStateOf(false) }

    // Checked once on first composition. After that, only the permission launcher's result changes
    // it.
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant flips the state above, which recomposes the frame into the camera preview.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { granted: Boolean -> hasCameraPermission.value = granted }
    )

    // Turns the torch off when the magnifier closes
    DisposableEffect(Unit) { MagnifierTorchDisposable(cameraControl) }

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
                IconButton(onClick = onBack, content = MagnifierToolComposables.backIcon)
                Spacer(modifier = Modifier.width(4.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "MAGNIFIER",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "10X MACRO OPTICS",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            // State and torch are set in the same handler, so the icon and the torch agree once
            // the camera is bound.
            IconToggleButton(
                checked = torchOn,
                onCheckedChange = { on: Boolean ->
                    torchOn = on
                    cameraControl.value?.enableTorch(on)
                }
            ) {
                Icon(
                    imageVector = if (torchOn) Icons.Default.FlashlightOn else Icons.Default.FlashlightOff,
                    contentDescription = "Torch",
                    tint = if (torchOn) SurvivalAmberBright else Color.Gray
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // weight(1f) gives the camera frame whatever height the header, the zoom row and the
        // filter chips leave.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(TacticalSurface)
                .border(BorderStroke(1.5.dp, TacticalBorder), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The camera is only bound inside this branch, so no binding is attempted while
            // permission is missing.
            if (hasCameraPermission.value) {
                // factory runs once per view and binds the camera. onRelease unbinds it when the
                // view leaves composition. update re-runs whenever filter changes.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        val previewView = PreviewView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // A TextureView-backed preview, so the layer colour filters apply
                            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        }
                        bindCameraPreview(ctx, lifecycleOwner, previewView, CameraSelector.DEFAULT_BACK_CAMERA, { cameraFailed = true }) { camera ->
                            cameraControl.value = camera.cameraControl
                            // zoomState may still have no value right after binding; in that case
                            // maxZoom keeps its previous cap.
                            camera.cameraInfo.zoomState.value?.let { maxZoom = it.maxZoomRatio }
                        }
                        previewView
                    },
                    onRelease = { releaseCameraPreview(it.context) },
                    update = { view ->
                        // Rows map R, G, B, A from the input channels plus an offset (0–255).
                        val matrix = when (filter) {
                            // NORMAL gives no matrix, which drops the extra layer below instead of
                            // filtering through an identity matrix.
                            MagnifierFilter.NORMAL -> null
                            // Luminance with doubled contrast around mid-grey
                            MagnifierFilter.HIGH_CONTRAST -> floatArrayOf(
                                0.6f, 1.17f, 0.23f, 0f, -128f,
                                0.6f, 1.17f, 0.23f, 0f, -128f,
                                0.6f, 1.17f, 0.23f, 0f, -128f,
                                0f, 0f, 0f, 1f, 0f
                            )
                            // Each colour channel becomes 255 minus itself, so a red of 200 comes
                            // out as 55. Alpha passes through unchanged.
                            MagnifierFilter.INVERTED -> floatArrayOf(
                                -1f, 0f, 0f, 0f, 255f,
                                0f, -1f, 0f, 0f, 255f,
                                0f, 0f, -1f, 0f, 255f,
                                0f, 0f, 0f, 1f, 0f
                            )
                            // Luminance in the red channel only, to keep night vision
                            MagnifierFilter.TACTICAL_RED -> floatArrayOf(
                                0.3f, 0.59f, 0.11f, 0f, 0f,
                                0f, 0f, 0f, 0f, 0f,
                                0f, 0f, 0f, 0f, 0f,
                                0f, 0f, 0f, 1f, 0f
                            )
                        }
                        if (matrix == null) {
                            // Without a layer the view draws straight into its parent, so no
                            // colour filter applies.
                            view.setLayerType(View.LAYER_TYPE_NONE, null)
                        } else {
                            // The hardware layer is composited through this Paint, so the matrix
                            // recolours every preview frame. With HIGH_CONTRAST, an even grey of
                            // 100 gives 2·100 − 128 = 72, and one of 200 gives 272, clamped to
                            // 255. With TACTICAL_RED the same grey of 100 gives red 100, green 0
                            // and blue 0.
                            view.setLayerType(
                                View.LAYER_TYPE_HARDWARE,
                                Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) }
                            )
                        }
                    }
                )
                // Placed after the AndroidView, so the notice is drawn on top of it in the centre
                // of the Box.
                if (cameraFailed) {
                    Text(
                        text = "CAMERA UNAVAILABLE",
                        color = Color.Gray,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            } else {
                // Shown in place of the preview until permission is granted. Its button opens the
                // system permission request.
                PermissionPrompt(
                    message = "Camera access is needed to magnify with the back camera.",
                    buttonColor = SurvivalAmber,
                    onRequest = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.padding(16.dp),
                    buttonContent = MagnifierToolComposables.enableCameraLabel
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Zoom 1x to 10x, capped at what the camera reports
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Shows the slider value to one decimal, so 2.46 reads as 2.5x.
            Text(
                text = "%.1fx".format(zoom),
                color = SurvivalAmber,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.width(56.dp)
            )
            // With a reported maximum of 4, a slider value of 7.5 sends 4 to the camera. Values at
            // or below the cap pass through as they are.
            Slider(
                value = zoom,
                onValueChange = { value: Float ->
                    zoom = value
                    cameraControl.value?.setZoomRatio(value.coerceAtMost(maxZoom))
                },
                valueRange = 1f..10f,
                colors = SliderDefaults.colors(thumbColor = SurvivalAmber, activeTrackColor = SurvivalAmber)
            )
        }

        // Colour filters
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // One chip per enum entry, in declaration order. Selecting a chip only sets filter;
            // the preview's update block does the rest.
            MagnifierFilter.entries.forEach { option: MagnifierFilter ->
                FilterChip(
                    selected = filter == option,
                    onClick = { filter = option },
                    label = { Text(option.label, fontSize = 11.sp, fontFamily = FontFamily.Monospace) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = TacticalSurface,
                        labelColor = Color.LightGray,
                        selectedContainerColor = SurvivalAmber.copy(alpha = 0.25f),
                        selectedLabelColor = SurvivalAmberBright
                    )
                )
            }
        }
    }
}
