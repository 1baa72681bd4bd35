/*
 * Categories for Morse presets; each listed preset uses one of the last three.
 */
package com.example.ui.screens

// ── Category definitions ──────────────────────────────────────────────────────

enum class PresetCategory {
    ALL,
    DISTRESS,
    TACTICAL,
    Q_CODES
}
