package com.example.ui.screens

/**
 * One preset code with its description, grouped by a category.
 */
data class MorsePreset(
    val code: String,
    val description: String,
    val category: PresetCategory
)
