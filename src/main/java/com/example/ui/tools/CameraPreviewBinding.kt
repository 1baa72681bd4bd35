/*
 * Holds the CameraX setup shared by the camera screens. One function binds a preview use case to a
 * lifecycle, and the other unbinds everything when a preview view is dropped. Both go through the
 * process-wide camera provider, so binding for one screen clears whatever another screen had
 * bound.
 */
package com.example.ui.tools

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/**
 * Binds a CameraX preview of [selector] into [previewView] for [lifecycleOwner], releasing earlier
 * bindings first; [onBound] gets the camera. Any failure (no camera, CameraX not available) calls
 * [onFailed] instead.
 */
internal fun bindCameraPreview(
    ctx: Context,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    selector: CameraSelector,
    onFailed: () -> Unit,
    onBound: (Camera) -> Unit = {}
) {
    // The outer catch covers failures in getting the provider future itself. The inner catch
    // covers what goes wrong later, inside the listener.
    try {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor, which is where CameraX expects bindToLifecycle
        // to be called.
        cameraProviderFuture.addListener({
            try {
                // get() does not block here, because the listener only runs once the future has
                // completed. A failed future throws at this call and ends in onFailed.
                val cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                cameraProvider.unbindAll()
                onBound(cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview))
            } catch (exc: Exception) {
                onFailed()
            }
        }, ContextCompat.getMainExecutor(ctx))
    } catch (exc: Exception) {
        onFailed()
    }
}

/**
 * Unbinds the camera once its preview leaves the screen while the lifecycle it was bound to goes
 * on. A provider that is not ready yet has nothing bound.
 */
internal fun releaseCameraPreview(ctx: Context) {
    try {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
        // Checking isDone keeps get() from blocking the caller while the provider is still
        // starting.
        if (cameraProviderFuture.isDone) cameraProviderFuture.get().unbindAll()
    } catch (exc: Exception) { }
}
