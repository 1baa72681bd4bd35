/*
 * Draws one tappable chip in the list of units to convert from, showing the unit's symbol. The
 * lazy position is mapped through items to a unit index in the selected category. The chip is
 * highlighted when that index equals the shared fromUnitIndex. A tap writes the index back into
 * that state, so every chip reading it recomposes and the highlight moves.
 */
package com.example.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.survivalAmber
import com.example.ui.theme.survivalAmberBright
import com.example.ui.theme.tacticalSurfaceVariant

class UnitConverterToolFromUnitItem(
    private val items: List<Int>,
    private val selectedCategory: MutableState<UnitCategory>,
    private val fromUnitIndex: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Position and unit index differ; e.g. items [3, 5] at index 1 gives unit 5, and 5 is what
        // is stored and compared.
        val unitIndex = items[index]
        // Reading selectedCategory.value subscribes the chip to category changes; unitIndex must
        // still be in range for the new category's units or this throws.
        val unit = selectedCategory.value.units[unitIndex]
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (fromUnitIndex.intValue == unitIndex) survivalAmber.copy(0.25f) else tacticalSurfaceVariant)
                .clickable { fromUnitIndex.intValue = unitIndex }
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // Uses the same comparison as the background, so the fill and the text colour always
            // switch together.
            Text(unit.symbol, color = if (fromUnitIndex.intValue == unitIndex) survivalAmberBright else Color.LightGray, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
    }
}
