/*
 * Holds two stateless composable lambdas for the magnifier screen, an amber back-arrow icon and a
 * bold "ENABLE CAMERA" label, kept as object vals so one instance serves every use.
 */
package com.example.ui.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalObsidian

// Shared composable lambdas used by the magnifier screen.
internal object MagnifierToolComposables {
    /**
     * The icon matches the light meter's back arrow; click handling belongs to the caller.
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
     * The RowScope receiver fits slots whose content runs in a Row scope, such as Button content.
     */
    internal val enableCameraLabel: @Composable RowScope.() -> Unit = 
            @Composable {
                    Text(text = "ENABLE CAMERA", color = TacticalObsidian, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                }
}
