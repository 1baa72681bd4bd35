/*
 * Holds ready-made composable lambdas for the license activation dialog: a close icon, a
 * placeholder for the key field, and the contents of two buttons. Each is stored once as a value
 * on a singleton object, so callers pass the same lambda instance on every recomposition rather
 * than building a new one. The two button-content lambdas take a RowScope receiver, so they can
 * only be invoked inside a row, such as the content slot of a Material 3 button.
 */
package com.example.license.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.survivalAmber

/**
 * Its values take no parameters and read only theme typography and fixed colors. In the buy-key
 * row, the cart and open-in-new icons have no content description, so screen readers announce only
 * the text. The close icon, by contrast, is announced as "Close".
 */
internal object ComposableSingletonsLicenseActivationDialogKt {

    // Close icon of the dialog header
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(20.dp),
            tint = Color.Gray
        )
    }

    // Placeholder shown in the license key field
    internal val licenseKeyPlaceholder: @Composable () -> Unit = {
        Text(
            text = "UST-XXXX-XXXX-XXXX",
            color = Color.Gray,
            fontFamily = FontFamily.Monospace
        )
    }

    // Content of the "Buy License Key" button
    internal val buyKeyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ShoppingCart,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = survivalAmber
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Buy License Key",
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Icon(
            imageVector = Icons.Default.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color.Gray
        )
    }

    // Content of the customer portal text button
    internal val portalButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Manage Devices (Customer Portal)",
            color = Color(0xFF94A3B8),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
