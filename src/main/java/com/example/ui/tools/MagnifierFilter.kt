/*
 * Display filters for the magnifier, each carrying a short label.
 */
package com.example.ui.tools

enum class MagnifierFilter(val label: String) {
    NORMAL("Normal"),
    HIGH_CONTRAST("B&W"),
    INVERTED("Invert"),
    TACTICAL_RED("Red")
}
