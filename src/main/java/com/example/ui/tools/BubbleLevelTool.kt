package com.example.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Exposure
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.ui.theme.SurvivalAmber

@Composable
fun BubbleLevelBackIcon() {
    // AutoMirrored arrow flips in right-to-left layouts, so it keeps pointing backwards.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = SurvivalAmber)
}

@Composable
fun BubbleLevelTareIcon() {
    // Screen readers announce this description.
    Icon(Icons.Default.Exposure, contentDescription = "Tare / Zero", tint = SurvivalAmber)
}
