/*
 * A full-screen lock view that shows the caller's reason, a fixed card and the device id, followed
 * by three ways forward. Nothing here decides whether the device is locked or changes any state.
 * Each button only reports its tap, and the message is whatever text the caller passes. The caller
 * keeps this screen up until its own state changes, for example after a successful activation
 * through the dialog.
 */
package com.example.license.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface

/**
 * Shown while no licence is active and the trial is over, refused or its clock was set back.
 * The only ways out are the activation dialog, the store and the customer portal.
 */
@Composable
fun LicenseLockoutScreen(
    errorMessage: String,
    deviceId: String,
    onOpenActivationDialog: () -> Unit,
    onOpenProductPage: () -> Unit,
    onOpenPortalPage: () -> Unit
) {
    // Centred but also scrollable, so the card and all three buttons stay reachable when the
    // content is taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(64.dp), tint = EmergencyDistressRed)
        Spacer(modifier = Modifier.height(16.dp))
        Text("ACCESS LOCKED", color = EmergencyDistressRed, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(8.dp))
        // errorMessage is never null here, unlike on the handshake screen, so a message line is
        // always drawn, even an empty one.
        Text(errorMessage, color = Color.LightGray, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(16.dp))
        // The card body is the fixed lockoutFeatureCardContent slot. The border repeats the card's
        // 12 dp corner radius so it follows the rounded edge.
        Card(
            modifier = Modifier.fillMaxWidth().border(1.dp, TacticalBorder, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = TacticalSurface),
            content = lockoutFeatureCardContent
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text("DEVICE ID: $deviceId", color = Color.Gray, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(20.dp))
        // Entering a key is the filled, primary action; buying and the portal follow as outlined
        // and text buttons.
        Button(
            onClick = onOpenActivationDialog,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SurvivalAmber, contentColor = Color.Black),
            content = enterLicenseKeyButtonContent
        )
        Spacer(modifier = Modifier.height(10.dp))
        OutlinedButton(
            onClick = onOpenProductPage,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            content = buyLicenseKeyButtonContent
        )
        // Unlike the two buttons above, the portal link has no fixed width or height, so it takes
        // the size of its content.
        TextButton(onClick = onOpenPortalPage, content = manageDevicesButtonContent)
    }
}
