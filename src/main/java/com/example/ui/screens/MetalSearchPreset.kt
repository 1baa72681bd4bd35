/*
 * Metal search presets pairing a label and badge with a detection threshold in microtesla; CUSTOM
 * starts at 20.
 */
package com.example.ui.screens

enum class MetalSearchPreset(val label: String, val thresholdUt: Float, val badge: String) {
    WALL_STUD("Wall Stud / Pipe", 12f, "WALL 12\u00b5T"),
    OUTDOOR_RELIC("Outdoor / Relic", 22f, "FIELD 22\u00b5T"),
    HEAVY_REBAR("Heavy Rebar", 55f, "REBAR 55\u00b5T"),
    CUSTOM("Custom Threshold", 20f, "CUSTOM")
}
