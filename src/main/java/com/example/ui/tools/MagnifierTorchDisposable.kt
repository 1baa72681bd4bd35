/*
 * On disposal, turns off the torch of whichever camera control the state holds at that moment,
 * ignoring any exception.
 */
package com.example.ui.tools

import androidx.camera.core.CameraControl
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MagnifierTorchDisposable(private val cameraControl: MutableState<CameraControl?>) : DisposableEffectResult {

    override fun dispose() {
        try {
            cameraControl.value?.enableTorch(false)
        } catch (_: Exception) { }
    }
}
