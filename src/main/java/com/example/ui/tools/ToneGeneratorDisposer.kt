/*
 * Releases the held ToneGenerator when the disposable effect is disposed; a null generator is
 * skipped.
 */
package com.example.ui.tools

import android.media.ToneGenerator

import androidx.compose.runtime.DisposableEffectResult

private class ToneGeneratorDisposer(private val toneGenerator: ToneGenerator?) : DisposableEffectResult {
    override fun dispose() { toneGenerator?.release() }
}
