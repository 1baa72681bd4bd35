/*
 * Grows scale to 1.35 over 450 ms, then returns it to 1.0 over 550 ms using
 * BounceInterpolatorEasing.
 */
package com.example.ui.tools

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateScale(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(
        targetValue = 1.35f,
        animationSpec = tween(450, easing = FastOutSlowInEasing)
    )
    // Runs only once the growth ends, because animateTo suspends until its animation finishes.
    scale.animateTo(
        targetValue = 1.0f,
        animationSpec = tween(550, easing = BounceInterpolatorEasing)
    )
}
