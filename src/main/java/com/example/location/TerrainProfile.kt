/*
 * Lists terrain presets, each with a display title, a base elevation in metres and a contour
 * spacing in metres.
 */
package com.example.location

enum class TerrainProfile(val title: String, val baseElevationM: Int, val contourIntervalM: Int) {
    ALPINE_SUMMIT("Alpine Summit & Glacial Ridge", 3450, 50),
    SIERRA_CANYON("Sierra Granite Canyon", 1820, 25),
    BOREAL_FOREST("Boreal Deep Wilderness", 940, 20)
}
