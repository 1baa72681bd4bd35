package com.example.ui.tools

// TEMPORARY placeholder for the Tools tab until ToolsScreen is written; its issue deletes this file.

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.viewmodel.SurvivalViewModel

@Composable
fun ToolsScreen(viewModel: SurvivalViewModel) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Tools") }
}
