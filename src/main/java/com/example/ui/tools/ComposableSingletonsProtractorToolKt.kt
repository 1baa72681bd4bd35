/*
 * Provides one fixed composable lambda, an amber auto-mirrored back arrow labelled "Back" for
 * screen readers, shared by every caller because it captures nothing.
 */
package com.example.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import com.example.ui.theme.survivalAmber

internal object ComposableSingletonsProtractorToolKt {
    val backIcon: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = survivalAmber,
            )
        }
}
