/*
 * Draws one entry of a list of coin sides as a 32 dp circle holding a bold monospace letter. An
 * instance keeps the list and is then called with a LazyItemScope and an index, so it can serve as
 * a lazy list's item content. Heads gets a translucent amber fill, an amber border and an amber
 * "H"; tails gets the variant surface, the tactical border and a white "T".
 */
package com.example.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalSurfaceVariant

class CoinSideItemContent(
    private val items: List<CoinSide>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val side = items[index]
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (side == CoinSide.HEADS) SurvivalAmber.copy(alpha = 0.2f) else TacticalSurfaceVariant)
                .border(1.dp, if (side == CoinSide.HEADS) SurvivalAmber else TacticalBorder, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = if (side == CoinSide.HEADS) "H" else "T",
                color = if (side == CoinSide.HEADS) SurvivalAmber else Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
