/*
 * Holds three composable lambdas as vals on one object, so each is built once and the same
 * instance can be handed to any slot that takes composable content. Two are receiver-less icons, a
 * back arrow and a gray refresh glyph. The third is a static illuminance reference table that
 * extends ColumnScope, so it can only be passed where the content lambda runs inside a Column-like
 * scope. The lambdas keep no state and share only the SurvivalAmber theme colour, so they can be
 * used in any order.
 */
package com.example.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.SurvivalAmber

// Shared composable lambdas used by the light meter screen.
internal object ComposableSingletonsLightMeterToolKt {
    /**
     * The icon draws only an amber arrow with the accessibility label "Back"; tap handling must
     * come from whatever wraps it, such as an IconButton.
     */
    internal val backIcon: @Composable () -> Unit = 
            @Composable {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = SurvivalAmber
                )
            }
                

    /**
     * Gray tint keeps this secondary action visually quieter than the amber back arrow; like
     * backIcon it has no click handler of its own.
     */
    internal val resetStatsIcon: @Composable () -> Unit = 
            @Composable {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "Reset Stats",
                            tint = Color.Gray
                        )
                    }

    // Reference table of typical illuminance levels.
    internal val illuminationStandardsTable: @Composable ColumnScope.() -> Unit = 
        @Composable {
                        // The table nests its own Column with 12dp padding inside the caller's
                        // column scope. Arrangement.Top and Alignment.Start restate the Column
                        // defaults.
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                                        // Small gray monospace header above the rows.
                                        Text(
                                            text = "ILLUMINATION STANDARDS (CIE & OSHA)",
                                            color = Color.Gray,
                                            fontSize = 10.sp,
                                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                                        )
                                        // A 6dp gap separates the header from the first row.
                                        Spacer(modifier = Modifier.height(6.dp))
                                        
                                        // Each pair is a display label and a preformatted range
                                        // string, not a number, so nothing is parsed or sorted.
                                        // Rows appear in list order, here from dimmest to
                                        // brightest, and the list is rebuilt on each
                                        // recomposition.
                                        val standards = listOf(
                                            "Emergency Corridors" to "50 - 100 lx",
                                            "Living Areas / Lounges" to "150 - 300 lx",
                                            "Office Desks / Tasks" to "500 lx",
                                            "Electronics Assembly" to "1,000 - 2,000 lx",
                                            "Full Daylight Sun" to "32,000 - 100,000 lx"
                                        )
                                        
                                        // One Row per pair is emitted, giving five rows for the
                                        // list above.
                                        for ((label, range) in standards) {
                                                        // fillMaxWidth is what lets SpaceBetween push the
                                                        // label to the left edge and the range to the right
                                                        // edge. Without it the row would wrap its content
                                                        // and the two texts would sit side by side.
                                                        Row(
                                                            modifier = Modifier
                                                                .fillMaxWidth()
                                                                .padding(horizontal = 0.dp, vertical = 2.5.dp),
                                                            horizontalArrangement = Arrangement.SpaceBetween,
                                                            verticalAlignment = Alignment.Top
                                                        ) {
                                                                        // The label is capped at one line, so a long label
                                                                        // is clipped rather than wrapped onto a second line.
                                                                        Text(
                                                                            text = label,
                                                                            color = Color.LightGray,
                                                                            fontSize = 11.sp,
                                                                            maxLines = 1
                                                                        )
                                                                        // Ranges use amber monospace text, so the digits
                                                                        // line up down the right side.
                                                                        Text(
                                                                            text = range,
                                                                            color = SurvivalAmber,
                                                                            fontSize = 11.sp,
                                                                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                                                                        )
                                                                    }
                                                    }
                                    }
                    }
}
