/*
 * A full-screen first-start view that asks the user to reach the licence server before the free
 * trial can begin, or to enter a key instead. It is stateless: the caller passes the loading flag,
 * the last error and the device id, and receives the two button taps. Retrying, showing progress
 * and leaving this screen are therefore all driven from outside. The screen itself never calls the
 * network or decides whether the handshake succeeded.
 */
package com.example.license.ui

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import com.example.ui.theme.TacticalObsidian

/**
 * First start: the free trial begins only after the licence server has seen this device. The
 * screen stays until the caller's state says otherwise; a refusal only shows its message.
 */
@Composable
fun LicenseHandshakeScreen(
    isLoading: Boolean,
    errorMessage: String?,
    deviceId: String,
    onConnectAndVerify: () -> Unit,
    onOpenActivationDialog: () -> Unit
) {
    // Centred vertically but also scrollable, so on a short screen the buttons below the text stay
    // reachable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.CloudSync, contentDescription = null, modifier = Modifier.size(64.dp), tint = SurvivalAmber)
        Spacer(modifier = Modifier.height(16.dp))
        Text("ONLINE HANDSHAKE REQUIRED", color = SurvivalAmber, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "Connect once to start your 7-day free trial. After that the tools work offline.",
            color = Color.LightGray,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The id comes from the caller unchanged and is shown in monospace so each character is
        // easy to read.
        Text("DEVICE ID: $deviceId", color = Color.Gray, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        // The error sits between the id and the button, and only while the caller passes one, such
        // as the message from a failed connect.
        if (errorMessage != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(errorMessage, color = EmergencyDistressRed, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(modifier = Modifier.height(20.dp))
        // Disabled while loading, with a spinner instead of the label, so a tap can't start a
        // second attempt while one is running.
        Button(
            onClick = onConnectAndVerify,
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SurvivalAmber, contentColor = Color.Black)
        ) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black, strokeWidth = 2.dp)
            } else {
                Text("CONNECT & START TRIAL", fontWeight = FontWeight.ExtraBold)
            }
        }
        // Opens the key path without trying to connect from this screen; the caller decides what
        // the activation dialog does next.
        TextButton(onClick = onOpenActivationDialog) {
            Text("I already have a license key", color = Color(0xFF94A3B8))
        }
    }
}
