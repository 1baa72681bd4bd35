/*
 * Supplies two icon slot contents for a stopwatch screen, a back arrow and a copy-laps action.
 * Both are tinted with the same theme color and held once in a singleton object.
 */
package com.example.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.example.ui.theme.SurvivalAmber

object StopwatchToolComposables {
    val arrowBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = SurvivalAmber)
    }
    
    val copyLapsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, "Copy Laps", tint = SurvivalAmber)
    }
}
