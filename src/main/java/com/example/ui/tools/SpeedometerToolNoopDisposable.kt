package com.example.ui.tools

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect result whose dispose has no cleanup to run.
 */
class SpeedometerToolNoopDisposable : DisposableEffectResult {
    override fun dispose() {
        // no-op
    }
}
