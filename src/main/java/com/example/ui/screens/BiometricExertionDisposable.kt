/*
 * Cleans up when the Compose effect is disposed: releases the tone generator, unbinds every camera
 * use case, then stops the heart-rate analyzer's scan.
 */
package com.example.ui.screens

import android.content.Context
import android.media.ToneGenerator

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

import com.example.viewmodel.SurvivalViewModel

class BiometricExertionDisposable(
    private val toneGenerator: ToneGenerator?,
    private val context: Context,
    private val viewModel: SurvivalViewModel
) : DisposableEffectResult {
    override fun dispose() {
        toneGenerator?.release()
        try {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            // Unbinds only if the provider is ready, so get() never blocks; any exception is
            // swallowed so stopScan still runs.
            if (cameraProviderFuture.isDone) {
                cameraProviderFuture.get().unbindAll()
            }
        } catch (_: Exception) {}
        viewModel.heartRateAnalyzer.stopScan()
    }
}
