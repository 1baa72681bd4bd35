/*
 * Lays out one lap as a padded full-width row of three monospace labels spread apart: the lap
 * number after a '#', the lap's delta time after a '+', and the running split time. The caller's
 * lapColor tints the first two labels. Both times go through formatTime, whose first component is
 * dropped and whose other two are joined.
 */
package com.example.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.LapCardContent(lap: LapRecord, lapColor: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left: Lap index
        Text(
            text = "#" + lap.lapIndex,
            color = lapColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )

        // Center: Lap delta time
        val (_, ls, lh) = formatTime(lap.lapDeltaMs)
        Text(
            text = "+$ls$lh",
            color = lapColor,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )

        // Right: Split total time
        val (_, ts, th) = formatTime(lap.splitTimeMs)
        // A fixed light gray keeps the running total the same on every card, whatever highlight
        // the caller passes in lapColor.
        Text(
            text = "$ts$th",
            color = Color.LightGray,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
