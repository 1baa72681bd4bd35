/*
 * Holds the license status dialogs' fixed composable lambdas as vals of one object, so each lambda
 * is built once and the same instance is shared by every use. Values typed RowScope.() -> Unit fit
 * row-scoped slots such as a Material 3 Button's content, while plain () -> Unit values fit title,
 * text and icon slots. None reads parameters or state, so an edit here changes every place that
 * uses the value.
 */
package com.example.license.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.survivalAmber

/**
 * Contains singleton lambdas used in the license status dialogs.
 */
object ComposableSingletonsLicenseStatusDialogKt {

    /**
     * Bold white label for confirming the unlink; the RowScope receiver goes unused but lets it
     * fill a row-typed button slot.
     */
    internal val unlinkConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "UNLINK DEVICE",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Gray and not bold, unlike unlinkConfirmLabel, so the two dialog actions look different.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "CANCEL",
            color = Color.Gray
        )
    }

    internal val unlinkDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Unlink This Device?",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Plain text body; it only describes the effect and performs no unlink or slot check itself.
     */
    internal val unlinkDialogText: @Composable () -> Unit = {
        Text(
            text = "Unlinking will deactivate this device from your license. You can reactivate it later from the Customer Portal if device slots are available.",
            color = Color(0xFFCBD5E1)
        )
    }

    /**
     * Has a contentDescription so accessibility services can announce it, unlike the decorative
     * button icons below, which pass null.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(20.dp),
            tint = Color.Gray
        )
    }

    /**
     * Key icon, 8.dp gap, then label; with no tint or color set, both take the enclosing content
     * color.
     */
    internal val enterKeyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Key,
            contentDescription = null, // Decorative
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "ENTER LICENSE KEY",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same layout as enterKeyButtonContent, but the tint and text color are fixed, so they ignore
     * the content color the button supplies.
     */
    internal val buyOnlineButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ShoppingCart,
            contentDescription = null, // Decorative
            modifier = Modifier.size(16.dp),
            tint = survivalAmber
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "BUY LICENSE ONLINE",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * No explicit colors, so the icon and label follow the hosting button's content color.
     */
    internal val unlinkButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.LinkOff,
            contentDescription = null, // Decorative
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "UNLINK THIS DEVICE",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Text size comes from the theme's bodySmall style, while the explicit color overrides that
     * style's color.
     */
    internal val portalButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Customer Self-Service Portal",
            color = Color(0xFF94A3B8),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
