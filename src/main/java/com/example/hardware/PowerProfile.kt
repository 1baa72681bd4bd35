/*
 * Fixed power-saving profiles, each pairing a display label and description with a screen
 * brightness fraction.
 */
package com.example.hardware

/**
 * Constants run from highest to lowest brightness fraction, 0.9 down to 0.05, so ordinal order
 * follows stronger power saving.
 */
enum class PowerProfile(val label: String, val description: String, val brightnessFraction: Float) {
    NORMAL("Normal Operations", "Full screen brightness and standard UI sensor polling", 0.9f),
    TACTICAL_PATROL("Tactical Patrol", "Balanced 40% display brightness with standard sensor polling", 0.4f),
    WILDERNESS_ECO("Wilderness Eco Mode", "20% screen, throttled GPS intervals, sensor conservation", 0.2f),
    EXTREME_SURVIVAL("Extreme 1% Survival", "5% brightness, pure AMOLED black, on-demand sensors only", 0.05f)
}
