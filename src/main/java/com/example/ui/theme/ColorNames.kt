/*
 * Re-exposes the theme's colour constants under lower-case top-level names; each is a plain alias
 * that holds the same value as its capitalised source.
 */
package com.example.ui.theme

// Lower-case names used across the screens. They live in their own file because Color.kt
// already has getters with these JVM names.
val survivalAmber = SurvivalAmber
val survivalAmberBright = SurvivalAmberBright
val tacticalSurface = TacticalSurface
val tacticalSurfaceVariant = TacticalSurfaceVariant
val tacticalBorder = TacticalBorder
val tacticalObsidian = TacticalObsidian
val tacticalCyan = TacticalCyan
val fieldMedicGreen = FieldMedicGreen
val emergencyDistressRed = EmergencyDistressRed
