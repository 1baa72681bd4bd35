/*
 * Releases a nullable ToneGenerator when its DisposableEffect is disposed; null is skipped.
 */
package com.example.ui.tools

import android.media.ToneGenerator

import androidx.compose.runtime.DisposableEffectResult

class ToneGeneratorReleaser(
    private val toneGenerator: ToneGenerator?
) : DisposableEffectResult {
    override fun dispose() {
        toneGenerator?.release()
    }
}
