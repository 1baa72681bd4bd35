/*
 * Renders one entry of a lazy lap list as a bordered card. It picks a highlight color by comparing
 * the lap's delta with the fastest and slowest deltas the caller supplies, then hands the row
 * layout to LapCardContent.
 */
package com.example.ui.tools

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalSurface

@Composable
fun LazyItemScope.LapItemContent(
    items: List<LapRecord>,
    index: Int,
    fastestDelta: Long?,
    slowestDelta: Long?
) {
    val lap = items[index]
    // A null bound turns that highlight off; equality rather than ordering means tied laps all get
    // the highlight.
    val isFastest = fastestDelta != null && lap.lapDeltaMs == fastestDelta
    val isSlowest = slowestDelta != null && lap.lapDeltaMs == slowestDelta
    // Fastest is checked first, so when both bounds hold the same delta (for example a single lap)
    // the card turns green, not red.
    val lapColor = when {
        isFastest -> FieldMedicGreen
        isSlowest -> EmergencyDistressRed
        else -> Color.White
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        colors = CardDefaults.cardColors(containerColor = TacticalSurface),
        border = BorderStroke(1.dp, if (isFastest || isSlowest) lapColor.copy(alpha = 0.5f) else TacticalBorder)
    ) {
        LapCardContent(lap = lap, lapColor = lapColor)
    }
}
