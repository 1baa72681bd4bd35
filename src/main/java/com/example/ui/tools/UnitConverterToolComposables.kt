/*
 * Supplies two icon slot contents for a unit converter screen, a back arrow and a swap-units
 * action. Each is held as one lambda instance in a singleton object.
 */
package com.example.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.example.ui.theme.SurvivalAmber

object UnitConverterToolComposables {
    val arrowBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = SurvivalAmber)
    }
    
    val swapUnitsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SwapHoriz, "Swap Units", tint = SurvivalAmber)
    }
}
