package com.example.ui.screens

// TEMPORARY placeholders for screens not yet written. Each screen's issue deletes its own
// placeholder here; this file goes when it is empty.

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.viewmodel.SurvivalViewModel

@Composable
private fun TemporaryPlaceholder(title: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(title) }
}

@Composable
fun MorseStudioScreen(viewModel: SurvivalViewModel) = TemporaryPlaceholder("Morse")

@Composable
fun SensorsScreen(viewModel: SurvivalViewModel) = TemporaryPlaceholder("Sensors")

