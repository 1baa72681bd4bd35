/*
 * Screen-lantern colours, each pairing a display label with a packed ARGB value; every entry is
 * fully opaque.
 */
package com.example.viewmodel

enum class LanternColor(val label: String, val argb: Long) {
    RED_NIGHT_VISION("Tactical Red (Rhodopsin)", 0xFFFF1E1E),
    WHITE_SIGNAL("Signal White", 0xFFFFFFFF),
    AMBER_DISTRESS("Distress Amber", 0xFFFFAA00),
    CYAN_HIGH_VIS("Glacier Cyan", 0xFF00E5FF),
    GREEN_RESCUE("Search Green", 0xFF00E676)
}
