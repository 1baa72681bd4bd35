/*
 * Renders one filter chip for the category at position i of items and highlights it when it equals
 * the shared selected-category state. Clicking the chip writes that category into the same state,
 * so chips that read the state recompose.
 */
package com.example.ui.tools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.survivalAmber
import com.example.ui.theme.survivalAmberBright
import com.example.ui.theme.tacticalBorder
import com.example.ui.theme.tacticalSurface

class CategoryChip(private val items: Array<Any?>, private val selectedCategory: MutableState<UnitCategory>) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        // Items are untyped, so an element that is not a UnitCategory makes this cast throw, and
        // an out-of-range i throws too.
        val category = items[i] as UnitCategory
        // Reading the state here subscribes this composable, so a new selection recomposes the
        // chip with updated colors.
        val isSelected = selectedCategory.value == category
        // The click action is remembered per ordinal, so it is reused across recompositions and
        // rebuilt only when another category lands at this slot.
        val onClick = remember(category.ordinal) { SelectCategoryAction(category, selectedCategory) }
        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = { CategoryLabel(category).Content() },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = tacticalSurface,
                labelColor = Color.LightGray,
                selectedContainerColor = survivalAmber.copy(alpha = 0.25f),
                selectedLabelColor = survivalAmberBright
            ),
            border = FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = isSelected,
                borderColor = if (selectedCategory.value == category) survivalAmber else tacticalBorder,
                selectedBorderColor = survivalAmber
            )
        )
    }
}
