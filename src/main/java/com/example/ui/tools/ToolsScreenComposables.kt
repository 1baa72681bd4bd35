/*
 * Supplies the placeholder text, search icon and clear icon contents for a tools search box. Each
 * is kept as one lambda instance in a singleton object.
 */
package com.example.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.example.ui.theme.SurvivalAmber

object ToolsScreenComposables {
    val searchPlaceholderText: @Composable () -> Unit = {
        Text("Search tools (e.g. ruler, dice, level...)", color = Color.Gray, fontSize = 13.sp)
    }
    
    /**
     * A null content description marks this icon as decorative, so accessibility services skip it
     * while the clear icon stays labeled.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null, tint = SurvivalAmber)
    }
    
    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Clear", tint = Color.Gray)
    }
}
