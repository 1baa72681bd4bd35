/*
 * Immutable lantern settings; by default it is off, white, steady and at full brightness.
 */
package com.example.viewmodel

data class ScreenLanternState(
    val isActive: Boolean = false,
    val color: LanternColor = LanternColor.WHITE_SIGNAL,
    val brightness: Float = 1.0f,
    val isStrobing: Boolean = false
)
