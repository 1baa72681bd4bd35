/*
 * Lists the tool filter categories, each with its display label.
 */
package com.example.ui.tools

enum class ToolCategory(val label: String) {
    ALL("All (16)"),
    MEASUREMENT("Measurement"),
    TIME_RHYTHM("Time & Rhythm"),
    OPTICAL_UTILITY("Optics & Utility"),
    CHANCE_RNG("Chance & RNG")
}
