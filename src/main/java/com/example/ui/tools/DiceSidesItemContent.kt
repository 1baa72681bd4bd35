/*
 * Draws one dice-sides entry of a lazy list as a filter chip labelled like "D6". The chip reads
 * the item at the index from the shared list and compares it with a shared `MutableIntState`.
 * Clicking the chip writes its sides value into that state. Every chip that reads the state then
 * recomposes with its new selected look.
 */
package com.example.ui.tools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.example.ui.theme.survivalAmber
import com.example.ui.theme.survivalAmberBright
import com.example.ui.theme.tacticalBorder
import com.example.ui.theme.tacticalSurface

private class DiceSidesItemContent(
    private val items: List<*>,
    private val selectedDiceSides: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The item must be a `Number`, or the cast throws. Any numeric type is narrowed to Int, so
        // a Long 20 becomes 20.
        val sides = (items[index] as Number).toInt()
        val selected = selectedDiceSides.intValue == sides
        // Keyed on `sides`, so the same click lambda is kept across recompositions and is only
        // rebuilt when the item's value changes.
        val onSelect = remember(sides) {
            {
                // If two items hold equal values, both chips show as selected after one click.
                selectedDiceSides.intValue = sides
            }
        }
        // The selected fill is amber at a quarter opacity, so the dark surface shows through.
        val selectedContainerColor = survivalAmber.copy(alpha = 0.25f)
        FilterChip(
            selected = selected,
            onClick = onSelect,
            label = {
                Text(
                    text = "D$sides",
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    softWrap = false,
                )
            },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = tacticalSurface,
                labelColor = Color.LightGray,
                selectedContainerColor = selectedContainerColor,
                selectedLabelColor = survivalAmberBright,
            ),
            border = FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected,
                borderColor = if (selected) survivalAmber else tacticalBorder,
                selectedBorderColor = survivalAmber,
            ),
        )
    }
}
