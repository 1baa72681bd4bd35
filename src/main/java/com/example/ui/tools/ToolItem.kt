/*
 * Catalogs the app's sixteen tools as enum entries, each bundling a string id, a title and
 * subtitle, a ToolCategory for filtering, a Material icon and an accent color from the app theme.
 * Declaration order is the order that entries and values() return, so any list built from the enum
 * shows tools in this sequence. No entry uses ToolCategory.ALL; that category's label hardcodes
 * the count 16, which matches the number of entries here, so adding or removing a tool also means
 * changing that label.
 */
package com.example.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Adjust
import androidx.compose.material.icons.filled.Architecture
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalCyan

/**
 * Each id is the lowercase entry name except FLIP_COIN, whose id is coin_flip, so deriving an id
 * from name() would not match for that entry.
 */
enum class ToolItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val category: ToolCategory,
    val icon: ImageVector,
    val accentColor: Color
) {
    /**
     * Five entries fall under OPTICAL_UTILITY: this one, SPEEDOMETER, MIRROR, MAGNIFIER and
     * UNIT_CONVERTER.
     */
    COUNTER(
        id = "counter",
        title = "Counter",
        subtitle = "Tally & event logger with target alerts",
        category = ToolCategory.OPTICAL_UTILITY,
        icon = Icons.Default.Pin,
        accentColor = SurvivalAmber
    ),
    /**
     * This and DICE_ROLL are the only two CHANCE_RNG entries.
     */
    FLIP_COIN(
        id = "coin_flip",
        title = "Flip a Coin",
        subtitle = "3D physics decision engine & streaks",
        category = ToolCategory.CHANCE_RNG,
        icon = Icons.Default.MonetizationOn,
        accentColor = SurvivalAmberBright
    ),
    /**
     * TIME_RHYTHM holds three entries: this one, STOPWATCH and CLOCK.
     */
    METRONOME(
        id = "metronome",
        title = "Metronome",
        subtitle = "Acoustic pendulum tempo & tap BPM",
        category = ToolCategory.TIME_RHYTHM,
        icon = Icons.Default.GraphicEq,
        accentColor = TacticalCyan
    ),
    DICE_ROLL(
        id = "dice_roll",
        title = "Dice & RNG",
        subtitle = "Polyhedral D4-D100 & custom range",
        category = ToolCategory.CHANCE_RNG,
        icon = Icons.Default.Casino,
        accentColor = EmergencyDistressRed
    ),
    /**
     * Six entries are MEASUREMENT: this one, BUBBLE_LEVEL, PROTRACTOR, RULER, VIBROMETER and
     * LIGHT_METER, giving 6 + 3 + 5 + 2 = 16 across the four real categories.
     */
    SOUND_METER(
        id = "sound_meter",
        title = "Sound Meter",
        subtitle = "Real-time acoustic SPL decibels",
        category = ToolCategory.MEASUREMENT,
        icon = Icons.Default.Mic,
        accentColor = FieldMedicGreen
    ),
    SPEEDOMETER(
        id = "speedometer",
        title = "Speedometer",
        subtitle = "GPS velocimeter & trip odometer",
        category = ToolCategory.OPTICAL_UTILITY,
        icon = Icons.Default.Speed,
        accentColor = SurvivalAmber
    ),
    STOPWATCH(
        id = "stopwatch",
        title = "Stopwatch",
        subtitle = "Millisecond split chronograph",
        category = ToolCategory.TIME_RHYTHM,
        icon = Icons.Default.Timer,
        accentColor = TacticalCyan
    ),
    /**
     * Accent colors come from five theme constants reused across entries, so a color alone does
     * not identify a tool.
     */
    CLOCK(
        id = "clock",
        title = "Tactical Clock",
        subtitle = "Fullscreen digital & analog military dial",
        category = ToolCategory.TIME_RHYTHM,
        icon = Icons.Default.Schedule,
        accentColor = SurvivalAmberBright
    ),
    BUBBLE_LEVEL(
        id = "bubble_level",
        title = "Bubble Level",
        subtitle = "2D surface clinometer with tare",
        category = ToolCategory.MEASUREMENT,
        icon = Icons.Default.Adjust,
        accentColor = FieldMedicGreen
    ),
    PROTRACTOR(
        id = "protractor",
        title = "Protractor",
        subtitle = "360° goniometer & camera HUD overlay",
        category = ToolCategory.MEASUREMENT,
        icon = Icons.Default.Architecture,
        accentColor = SurvivalAmber
    ),
    RULER(
        id = "ruler",
        title = "Ruler",
        subtitle = "1:1 calibrated metric & inch calipers",
        category = ToolCategory.MEASUREMENT,
        icon = Icons.Default.Straighten,
        accentColor = TacticalCyan
    ),
    VIBROMETER(
        id = "vibrometer",
        title = "Vibrometer",
        subtitle = "Tri-axis seismic seismograph & G-force",
        category = ToolCategory.MEASUREMENT,
        icon = Icons.Default.Vibration,
        accentColor = EmergencyDistressRed
    ),
    LIGHT_METER(
        id = "light_meter",
        title = "Light Meter",
        subtitle = "Ambient lux & photography exposure",
        category = ToolCategory.MEASUREMENT,
        icon = Icons.Default.LightMode,
        accentColor = SurvivalAmberBright
    ),
    MIRROR(
        id = "mirror",
        title = "Mirror",
        subtitle = "Front optics with zoom & freeze inspect",
        category = ToolCategory.OPTICAL_UTILITY,
        icon = Icons.Default.Face,
        accentColor = FieldMedicGreen
    ),
    MAGNIFIER(
        id = "magnifier",
        title = "Magnifier",
        subtitle = "10x macro zoom with torch & filters",
        category = ToolCategory.OPTICAL_UTILITY,
        icon = Icons.Default.Search,
        accentColor = SurvivalAmber
    ),
    /**
     * As the last entry it has the highest ordinal; entries appended after it keep earlier
     * ordinals unchanged, while inserting above it shifts them.
     */
    UNIT_CONVERTER(
        id = "unit_converter",
        title = "Unit Converter",
        subtitle = "Multi-category metrology calculator",
        category = ToolCategory.OPTICAL_UTILITY,
        icon = Icons.Default.Calculate,
        accentColor = TacticalCyan
    )
}
