/*
 * Kinds of place a Waypoint's category can mark.
 */
package com.example.data.local

enum class WaypointCategory {
    CAMP,
    WATER,
    MEDICAL,
    TRAILHEAD,
    SHELTER,
    HAZARD,
    DISTRESS
}
