package com.example.ui.screens

/**
 * One preset code with its description, grouped by a category.
 */
data class MorsePreset(
    val code: String,
    val description: String,
    val category: PresetCategory
)

/**
 * The transmitter's presets. ALL is only a filter, so no preset carries it; codes are unique, as
 * they name the chips' test tags and decide which chip shows as selected.
 */
internal val MorsePresets = listOf(
    MorsePreset("SOS", "International distress", PresetCategory.DISTRESS),
    MorsePreset("MAYDAY", "Life-threatening emergency", PresetCategory.DISTRESS),
    MorsePreset("HELP", "Assistance needed", PresetCategory.DISTRESS),
    MorsePreset("MEDIC", "Medical aid required", PresetCategory.DISTRESS),
    MorsePreset("LOST", "Position unknown", PresetCategory.DISTRESS),
    MorsePreset("OK", "All is well", PresetCategory.TACTICAL),
    MorsePreset("WAIT", "Hold position", PresetCategory.TACTICAL),
    MorsePreset("COME", "Come to my light", PresetCategory.TACTICAL),
    MorsePreset("WATER", "Water needed", PresetCategory.TACTICAL),
    MorsePreset("RTB", "Returning to base", PresetCategory.TACTICAL),
    MorsePreset("QTH", "My location is", PresetCategory.Q_CODES),
    MorsePreset("QSL", "Message received", PresetCategory.Q_CODES),
    MorsePreset("QRV", "I am ready", PresetCategory.Q_CODES),
    MorsePreset("QRX", "Wait, I will call again", PresetCategory.Q_CODES),
    MorsePreset("QRT", "Stop sending", PresetCategory.Q_CODES),
    MorsePreset("QRS", "Send more slowly", PresetCategory.Q_CODES)
)
