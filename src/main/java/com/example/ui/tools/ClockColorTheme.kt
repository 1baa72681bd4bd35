/*
 * Gives each clock theme a display label plus primary and secondary colors, mostly taken from
 * shared theme colors.
 */
package com.example.ui.tools

import androidx.compose.ui.graphics.Color
import com.example.ui.theme.EmergencyDistressCrimson
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright

/**
 * The label is the shown text, separate from the constant name; for example, NIGHT_RED shows as
 * Night Red.
 */
enum class ClockColorTheme(val label: String, val primary: Color, val secondary: Color) {
    AMBER("Amber", SurvivalAmber, SurvivalAmberBright),
    NIGHT_RED("Night Red", EmergencyDistressRed, EmergencyDistressCrimson),
    TACTICAL_GREEN("Green", FieldMedicGreen, Color(0xFF34D399)),
    GLACIER_WHITE("White", Color.White, Color.LightGray);
}
