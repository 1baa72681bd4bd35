/*
 * Supplies two fixed row-scoped composable lambdas for the trial startup dialog's buttons, held as
 * vals of one object so each is created once and shared. Neither reads state, and every label and
 * color is constant.
 */
package com.example.license.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.survivalAmber

object ComposableSingletonsTrialStartupDialogKt {

    /**
     * Label only, with no color set, so it takes the content color of the row that hosts it.
     */
    internal val continueTrialButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "CONTINUE TRIAL",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The null icon description leaves the label to name the action for accessibility, and the
     * amber tint stays fixed regardless of the button's content color.
     */
    internal val activateKeyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Key,
            contentDescription = null, // Decorative
            modifier = Modifier.size(16.dp),
            tint = survivalAmber
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "ACTIVATE LICENSE KEY",
            fontWeight = FontWeight.Bold
        )
    }
}
