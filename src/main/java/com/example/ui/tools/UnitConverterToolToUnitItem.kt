/*
 * Draws one tappable chip in the list of units to convert to, mirroring the from-unit chip. The
 * lazy position is mapped through items to a unit index in the selected category. The chip is
 * marked green when that index equals toUnitIndex. A tap stores the index, which recomposes the
 * chips that read it.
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
import com.example.ui.theme.fieldMedicGreen
import com.example.ui.theme.tacticalSurfaceVariant

class UnitConverterToolToUnitItem(
    private val items: List<Int>,
    private val selectedCategory: MutableState<UnitCategory>,
    private val toUnitIndex: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The stored selection is the unit index, not the lazy position; e.g. items [0, 2] at
        // index 1 stores 2.
        val unitIndex = items[index]
        // The index must be valid for whichever category is current, or the lookup throws.
        val unit = selectedCategory.value.units[unitIndex]
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (toUnitIndex.intValue == unitIndex) fieldMedicGreen.copy(0.25f) else tacticalSurfaceVariant)
                .clickable { toUnitIndex.intValue = unitIndex }
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // The colour test matches the background, so the fill and the text agree.
            Text(unit.symbol, color = if (toUnitIndex.intValue == unitIndex) fieldMedicGreen else Color.LightGray, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
    }
}
