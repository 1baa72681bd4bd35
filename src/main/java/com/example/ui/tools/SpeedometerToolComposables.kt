/*
 * Supplies ready-made composable slot contents for a speedometer screen: a back icon, a gray
 * reset-trip icon and a bold button label. Each is held as one lambda instance in a singleton
 * object.
 */
package com.example.ui.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalObsidian

object SpeedometerToolComposables {
    val arrowBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = SurvivalAmber)
    }
    
    val resetTripIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Reset Trip", tint = Color.Gray)
    }
    
    /**
     * Takes a RowScope receiver so it fits a Material3 Button content slot, and it can only be
     * invoked from inside a row.
     */
    val enableGpsButtonText: @Composable RowScope.() -> Unit = {
        Text("ENABLE GPS", color = TacticalObsidian, fontWeight = FontWeight.Bold)
    }
}
