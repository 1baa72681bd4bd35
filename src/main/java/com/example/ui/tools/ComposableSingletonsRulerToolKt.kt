/*
 * Holds two fixed composable lambdas for the ruler screen, an amber back arrow and an amber tune
 * icon labelled Calibrate. Both capture nothing and draw the same content each time they are
 * invoked.
 */
package com.example.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import com.example.ui.theme.survivalAmber

/**
 * These lambdas capture no state, so each is one shared instance.
 */
internal object ComposableSingletonsRulerToolKt {
    /**
     * This is the same amber back arrow as on the other tool screens, with "Back" as its spoken
     * label.
     */
    val backIcon: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = survivalAmber,
            )
        }

    /**
     * Screen readers announce "Calibrate" from this description.
     */
    val calibrateIcon: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Tune,
                contentDescription = "Calibrate",
                tint = survivalAmber,
            )
        }
}
