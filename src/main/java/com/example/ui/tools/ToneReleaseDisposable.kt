/*
 * Compose effect cleanup that releases the tone generator, skipping a null generator and ignoring
 * any exception release throws.
 */
package com.example.ui.tools

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

internal class ToneReleaseDisposable(
    private val toneGenerator: ToneGenerator?
) : DisposableEffectResult {
    override fun dispose() {
        try {
            toneGenerator?.release()
        } catch (e: Exception) {}
    }
}
