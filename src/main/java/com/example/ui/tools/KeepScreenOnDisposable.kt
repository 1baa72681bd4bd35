/*
 * Clears the window's keep-screen-on flag when its Compose effect is disposed; a null activity
 * makes this do nothing.
 */
package com.example.ui.tools

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
