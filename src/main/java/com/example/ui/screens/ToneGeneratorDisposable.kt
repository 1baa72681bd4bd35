/*
 * Disposal result for a DisposableEffect that stops and frees a ToneGenerator when the effect
 * leaves composition.
 */
package com.example.ui.screens

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

internal class ToneGeneratorDisposable(
    private val toneGenerator: ToneGenerator?
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // With a null generator both calls do nothing, so disposal still completes when no
            // generator exists.
            toneGenerator?.stopTone()
            toneGenerator?.release()
        } catch (e: Exception) {
            // ignore
        }
    }
}
