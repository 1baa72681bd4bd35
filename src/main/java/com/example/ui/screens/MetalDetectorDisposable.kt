/*
 * When the Compose effect is disposed, stops any playing tone and releases the generator, ignoring
 * exceptions; a null generator is skipped.
 */
package com.example.ui.screens

import android.media.ToneGenerator

import androidx.compose.runtime.DisposableEffectResult

class MetalDetectorDisposable(private val toneGenerator: ToneGenerator?) : DisposableEffectResult {
    override fun dispose() {
        try {
            toneGenerator?.stopTone()
            toneGenerator?.release()
        } catch (_: Exception) {}
    }
}
