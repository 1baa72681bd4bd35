package com.example.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.SurvivalAmber

@Composable
fun CoinFlipBackIcon() {
    // The second positional argument is the content description.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = SurvivalAmber)
}

@Composable
fun CoinFlipResetIcon() {
    // Gray tint sets reset apart from the amber back icon.
    Icon(Icons.Default.Refresh, "Reset Stats", tint = Color.Gray)
}
