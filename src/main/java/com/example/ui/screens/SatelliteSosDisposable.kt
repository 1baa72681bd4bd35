/*
 * When the Compose effect is disposed, releases the tone generator, skipping it when it is null.
 */
package com.example.ui.screens

import android.media.ToneGenerator

import androidx.compose.runtime.DisposableEffectResult

class SatelliteSosDisposable(private val toneGenerator: ToneGenerator?) : DisposableEffectResult {
    override fun dispose() {
        toneGenerator?.release()
    }
}
