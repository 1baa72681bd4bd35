package com.example.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TacticalObsidian

@Composable
fun AwakeIcon() {
    // Kept to one line at 10sp; with softWrap off, text wider than the space is clipped, not
    // wrapped.
    Text("AWAKE", fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, fontSize = 10.sp, softWrap = false, maxLines = 1)
}

/**
 * The BoxScope receiver means this can only be called inside a Box content block.
 */
@Composable
fun BoxScope.FullScreenIcon() {
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically, modifier = Modifier) {
        // A null description marks the icon decorative; screen readers get the meaning from the
        // text beside it.
        Icon(Icons.Default.Fullscreen, contentDescription = null, tint = TacticalObsidian)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "FULL SCREEN CLOCK VIEW",
            color = TacticalObsidian,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1
        )
    }
}
