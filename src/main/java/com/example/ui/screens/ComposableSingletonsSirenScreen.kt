package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable singleton lambdas for SirenScreen.
 */
val silenceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.VolumeOff, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("SILENCE ALL ALARMS", fontWeight = FontWeight.Black)
}
