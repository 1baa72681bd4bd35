/*
 * Shows the front camera in a rounded frame, with a button that toggles a horizontal flip. The
 * preview is bound through bindCameraPreview once, in the AndroidView factory, and unbound through
 * releaseCameraPreview when that view is released. The flip never rebinds: it only changes the
 * view's scaleX in the update block, which re-runs when isFlipped changes. Camera permission is
 * read once and then updated from the request result, which switches the frame between a prompt
 * and the preview.
 */
package com.example.ui.tools

import android.Manifest
import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface

/**
 * Front-camera mirror. PreviewView already shows the front camera mirrored, like a real mirror;
 * Flip turns that around to show the face as others see it.
 */
@Composable
fun MirrorTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The lifecycle owner passed on is the one the preview is bound to.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Read by both the subtitle and the update block, so one tap changes the label and the image
    // together.
    var isFlipped by remember { mutableStateOf(false) }
    // Set only by the failure callback below, and then a notice is drawn over the preview area.
    var cameraFailed by remember { mutableStateOf(false) }

    // Checked once on first composition. After that, only the launcher result updates it.
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant recomposes the frame into the preview, whose factory then binds the camera.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { granted: Boolean -> hasCameraPermission.value = granted }
    )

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
                IconButton(onClick = onBack, content = ComposableSingletonsMirrorToolKt.backIcon)
                Spacer(modifier = Modifier.width(4.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "MIRROR",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = if (isFlipped) "TRUE VIEW (AS OTHERS SEE YOU)" else "FRONT OPTICS MIRROR",
                        color = Color.Gray,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            // Toggling only changes state and makes no camera call, since the flip is a view
            // transform.
            IconButton(onClick = { isFlipped = !isFlipped }, content = ComposableSingletonsMirrorToolKt.flipIcon)
        }

        Spacer(modifier = Modifier.height(12.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(TacticalSurface)
                .border(BorderStroke(1.5.dp, TacticalBorder), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            // No camera binding happens while permission is missing, since the AndroidView only
            // exists in this branch.
            if (hasCameraPermission.value) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        val previewView = PreviewView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        }
                        // Any failure (no camera, CameraX not available) shows a notice instead.
                        bindCameraPreview(ctx, lifecycleOwner, previewView, CameraSelector.DEFAULT_FRONT_CAMERA, { cameraFailed = true })
                        previewView
                    },
                    onRelease = { releaseCameraPreview(it.context) },
                    // Flipping mirrors the view horizontally on top of PreviewView's own mirroring
                    update = { view -> view.scaleX = if (isFlipped) -1f else 1f }
                )
                // Placed after the AndroidView, so the notice is drawn on top of it in the centre
                // of the frame.
                if (cameraFailed) {
                    Text(
                        text = "CAMERA UNAVAILABLE",
                        color = Color.Gray,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            } else {
                // Takes the frame's place until permission is granted. Its button launches the
                // system permission request.
                PermissionPrompt(
                    message = "Camera access is needed to use the front camera as a mirror.",
                    buttonColor = FieldMedicGreen,
                    onRequest = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.padding(16.dp),
                    buttonContent = ComposableSingletonsMirrorToolKt.enableCameraLabel
                )
            }
        }
    }
}
