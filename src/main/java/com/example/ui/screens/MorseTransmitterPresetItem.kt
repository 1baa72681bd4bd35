/*
 * Renders one selectable chip per Morse preset in a lazy list. Tapping a chip copies the preset's
 * code into the view model's Morse input. A chip shows as selected whenever the current input
 * matches its code, ignoring case. Selection is derived from the input rather than stored, so
 * typing in the input changes which chip is highlighted.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.SurvivalViewModel

// Item content for one preset chip in the transmitter's preset list
@Composable
internal fun LazyItemScope.MorseTransmitterPresetItem(
    items: List<MorsePreset>,
    index: Int,
    viewModel: SurvivalViewModel,
    inputText: State<String>
) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val preset = items[index]
    // Reading inputText.value here recomposes the chip whenever the input changes. Example: input
    // "sos" selects a preset whose code is "SOS".
    val isSelected = inputText.value.equals(preset.code, ignoreCase = true)
    // Keyed on viewModel and preset, the same lambda is reused across recompositions, so
    // FilterChip receives a stable onClick.
    val onClick = remember(viewModel, preset) { { viewModel.loadPreset(preset) } }
    FilterChip(
        selected = isSelected,
        onClick = onClick,
        label = { PresetChipLabel(preset) },
        modifier = Modifier.testTag("preset_${preset.code}")
    )
}

// The chip's label: the code in bold over its meaning
@Composable
internal fun PresetChipLabel(preset: MorsePreset) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(text = preset.code, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        // maxLines = 1 keeps a long description from making the chip taller.
        Text(
            text = preset.description,
            fontSize = 10.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1
        )
    }
}

// A preset only fills the Morse input; sending stays with the transmit buttons.
internal fun SurvivalViewModel.loadPreset(preset: MorsePreset) = setMorseInputText(preset.code)
