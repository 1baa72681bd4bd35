/*
 * Supplies fixed composable lambdas for the mirror screen: amber back and flip icons and a bold
 * ENABLE CAMERA label. Each draws the same content on every call and holds no state, so callers
 * pass them straight into slots.
 */
package com.example.ui.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Flip
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.SurvivalAmber as survivalAmber
import com.example.ui.theme.TacticalObsidian as tacticalObsidian

/**
 * Each lambda captures nothing, so one instance per slot is shared.
 */
internal object ComposableSingletonsMirrorToolKt {
    val backIcon: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = survivalAmber,
            )
        }

    /**
     * The flip icon shares the amber tint and the spoken-description pattern of the back arrow.
     */
    val flipIcon: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Flip,
                contentDescription = "Flip",
                tint = survivalAmber,
            )
        }

    /**
     * The RowScope receiver limits this to slots that run their content in a row, and it uses no
     * RowScope members. The text is drawn in tacticalObsidian rather than white.
     */
    val enableCameraLabel: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(
                text = "ENABLE CAMERA",
                color = tacticalObsidian,
                fontWeight = FontWeight.Bold,
            )
        }
}
