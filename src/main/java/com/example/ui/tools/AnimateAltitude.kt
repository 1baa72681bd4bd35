/*
 * Raises altitudeZ to 60 over 450 ms, then brings it back to 0 over 550 ms using
 * BounceInterpolatorEasing.
 */
package com.example.ui.tools

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateAltitude(altitudeZ: Animatable<Float, AnimationVector1D>) {
    altitudeZ.animateTo(
        targetValue = 60f,
        animationSpec = tween(450, easing = FastOutSlowInEasing)
    )
    // Starts only after the rise ends, because animateTo suspends until its animation finishes.
    altitudeZ.animateTo(
        targetValue = 0f,
        animationSpec = tween(550, easing = BounceInterpolatorEasing)
    )
}
