/*
 * Releases the tone generator when the effect is disposed, so it cannot be used afterward.
 */
package com.example.ui.tools

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

internal class MetronomeToneDisposable(private val toneGenerator: ToneGenerator?) : DisposableEffectResult {
    override fun dispose() {
        toneGenerator?.release()
    }
}
