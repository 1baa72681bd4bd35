/*
 * Holds reusable composable lambdas for a license lockout screen: the body of a feature card and
 * the inner contents of three buttons. Each value has a ColumnScope or RowScope receiver, so it
 * can only be called from a matching Column or Row content slot, which does the layout. The values
 * hold no state, and callers may use them in any order.
 */
package com.example.license.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.survivalAmber

/**
 * Draws its own inner Column with 14dp padding, so the caller's column gets a single child, with
 * items stacked from the top and aligned to the start.
 */
val lockoutFeatureCardContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "UNLOCK ALL ULTIMATE SURVIVAL TOOLS:",
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp),
            color = survivalAmber
        )
        // Adds a 6dp gap between the amber heading and the bullet lines.
        Spacer(modifier = Modifier.height(6.dp))
        // Each string carries its own bullet character, so no separate glyph is drawn; the list is
        // rebuilt on every recomposition.
        val features = listOf(
            "• Optical Morse Code Studio (Tx & Rx)",
            "• Tactical Sensors & Metal Detector",
            "• Satellite NTN SOS & Rescue Coordinates",
            "• High-Decibel Acoustic Siren & Wilderness Battery Hub"
        )
        // Draws one white Text per entry, so the four entries give four lines in list order.
        features.forEach { feature ->
            Text(
                text = feature,
                style = MaterialTheme.typography.bodySmall,
                color = Color.White
            )
        }
    }
}

/**
 * The icon has a null description, so accessibility services read only the button label.
 */
val enterLicenseKeyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Key, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("ENTER LICENSE KEY", fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
}

/**
 * Lays out, in order, the cart icon, an 8dp gap, the label, a 4dp gap and the link icon, with the
 * icons sized 16dp then 14dp and tinted amber then gray.
 */
val buyLicenseKeyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.ShoppingCart,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = survivalAmber
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "BUY LICENSE KEY ONLINE",
        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Icon(
        Icons.Default.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = Color.Gray
    )
}

/**
 * Draws text only, in a fixed ARGB color not taken from MaterialTheme, so it does not follow theme
 * changes.
 */
val manageDevicesButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Manage Devices (Customer Portal)",
        style = MaterialTheme.typography.bodySmall,
        color = Color(0xFF94A3B8)
    )
}
