package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.viewmodel.SurvivalViewModel

// Item content for one preset chip in the transmitter's preset list
@Composable
internal fun LazyItemScope.MorseTransmitterPresetItem(
    items: List<MorsePreset>,
    index: Int,
    viewModel: SurvivalViewModel,
    inputText: State<String>
) {
    val preset = items[index]
    // Case-insensitive match, so the chip shows as selected whichever case the user typed the code
    // in.
    val isSelected = inputText.value.equals(preset.code, ignoreCase = true)
    // Keyed on viewModel and preset, so the chip gets the same onClick across recompositions.
    val onClick = remember(viewModel, preset) { { viewModel.loadPreset(preset) } }
    FilterChip(
        selected = isSelected,
        onClick = onClick,
        label = { PresetChipLabel(preset) },
        modifier = Modifier.testTag("preset_${preset.code}")
    )
}
