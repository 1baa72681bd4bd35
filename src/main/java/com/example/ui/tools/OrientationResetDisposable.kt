/*
 * When its Compose effect is disposed, it drops any orientation lock by setting the activity back
 * to unspecified; a null activity is ignored.
 */
package com.example.ui.tools

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

class OrientationResetDisposable(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
