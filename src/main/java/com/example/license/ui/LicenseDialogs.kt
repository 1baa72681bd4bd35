/*
 * Compose dialogs for the licence flow: key entry, licence status with device unlinking and update
 * checking, and the trial reminder. They hold no licence logic. Every value shown comes in as a
 * parameter and every action leaves through a callback, so the caller decides what loading, error
 * and activated mean and when each dialog closes. The activation and status dialogs share one
 * framed, scrollable card, while the trial reminder and the unlink confirmation use the standard
 * AlertDialog. Local state is limited to the typed key and whether the unlink confirmation is
 * open.
 */
package com.example.license.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalSurface

/**
 * These hold the fixed composable pieces, such as the close icon, the key placeholder and the
 * button labels. The dialogs below pass them straight into their slots.
 */
private val activationSingletons = ComposableSingletonsLicenseActivationDialogKt
private val statusSingletons = ComposableSingletonsLicenseStatusDialogKt
private val trialSingletons = ComposableSingletonsTrialStartupDialogKt

/** Card-style dialog frame with a title and a close button, shared by the activation and status dialogs. */
@Composable
private fun LicenseDialogFrame(
    title: String,
    onDismiss: () -> Unit,
    closeIcon: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // A tap outside, the back action and the close button all call the same onDismiss, so one flag
    // held by the caller closes the dialog in each case.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().border(1.dp, TacticalBorder, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            color = TacticalSurface
        ) {
            // The whole body scrolls, title row included, so long content and the lowest buttons
            // stay reachable on small screens.
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The title takes all the width the close button leaves, so the button stays
                    // at the end whatever the title's length.
                    Text(title, color = SurvivalAmber, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = closeIcon)
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Caller content is placed inside this Column, which is why it may use ColumnScope
                // modifiers such as align.
                content()
            }
        }
    }
}

/** A blank key is never handed to onActivate. */
@Composable
fun LicenseActivationDialog(
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onActivate: (String) -> Unit,
    onOpenProductPage: () -> Unit,
    onOpenPortalPage: () -> Unit
) {
    // The typed key survives recompositions but starts empty each time the dialog enters
    // composition again.
    var key by remember { mutableStateOf("") }
    LicenseDialogFrame("ACTIVATE LICENSE", onDismiss, activationSingletons.closeIcon) {
        OutlinedTextField(
            value = key,
            onValueChange = { key = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = activationSingletons.licenseKeyPlaceholder,
            singleLine = true,
            textStyle = TextStyle(fontFamily = FontFamily.Monospace, color = Color.White),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = SurvivalAmber, unfocusedBorderColor = TacticalBorder)
        )
        // The error line is shown only while the caller passes a message, and clearing it is up to
        // the caller.
        if (errorMessage != null) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(errorMessage, color = EmergencyDistressRed, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(modifier = Modifier.height(14.dp))
        // Blank or spaces-only input does nothing, and otherwise the outer spaces are cut, so "
        // ABC  " is sent as "ABC". While loading, the button is disabled and shows a spinner
        // instead of its label, which blocks a second request.
        Button(
            onClick = { if (key.isNotBlank()) onActivate(key.trim()) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SurvivalAmber, contentColor = Color.Black)
        ) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black, strokeWidth = 2.dp)
            } else {
                Text("ACTIVATE", fontWeight = FontWeight.ExtraBold)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The store and portal buttons only report the tap; opening the pages is left to the
        // caller.
        OutlinedButton(
            onClick = onOpenProductPage,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            content = activationSingletons.buyKeyButtonContent
        )
        TextButton(onClick = onOpenPortalPage, modifier = Modifier.align(Alignment.CenterHorizontally), content = activationSingletons.portalButtonContent)
    }
}

/**
 * Draws one label and value line. The monospace value suits keys and ids, and the spacer keeps at
 * least 12 dp between label and value when they meet.
 */
@Composable
private fun StatusRow(label: String, value: String, valueColor: Color = Color.White) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.width(12.dp))
        Text(value, color = valueColor, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
}

/** Unlinking asks for confirmation first; only the confirm button calls onUnlinkDevice. */
@Composable
fun LicenseStatusDialog(
    isActivated: Boolean,
    tier: String,
    customerName: String,
    key: String?,
    expiresAt: String,
    trialDaysLeft: Int,
    deviceId: String,
    deviceModel: String,
    isCheckingUpdate: Boolean,
    onDismiss: () -> Unit,
    onOpenActivation: () -> Unit,
    onUnlinkDevice: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onOpenProductPage: () -> Unit,
    onOpenPortalPage: () -> Unit
) {
    // Tracks whether the unlink confirmation is open. It is drawn as a separate dialog after the
    // frame, not inside it.
    var confirmUnlink by remember { mutableStateOf(false) }
    LicenseDialogFrame("LICENSE STATUS", onDismiss, statusSingletons.closeIcon) {
        // When activated, the saved licence fields are shown. Otherwise only the trial days
        // appear, and tier, customer, key and expiry are ignored.
        if (isActivated) {
            StatusRow("Status", "ACTIVATED", FieldMedicGreen)
            StatusRow("Tier", tier)
            // A blank customer or a null key is left out rather than shown as an empty row.
            if (customerName.isNotBlank()) StatusRow("Customer", customerName)
            if (key != null) StatusRow("Key", key)
            StatusRow("Expires", expiresAt)
        } else {
            StatusRow("Status", "TRIAL", SurvivalAmber)
            StatusRow("Trial days left", trialDaysLeft.toString())
        }
        StatusRow("Device ID", deviceId)
        StatusRow("Device model", deviceModel)
        Spacer(modifier = Modifier.height(14.dp))
        // Unlinking is offered only with an active licence. Without one, the buttons lead to key
        // entry and the store instead.
        if (isActivated) {
            OutlinedButton(
                onClick = { confirmUnlink = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = EmergencyDistressRed),
                content = statusSingletons.unlinkButtonContent
            )
        } else {
            Button(
                onClick = onOpenActivation,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SurvivalAmber, contentColor = Color.Black),
                content = statusSingletons.enterKeyButtonContent
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(
                onClick = onOpenProductPage,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                content = statusSingletons.buyOnlineButtonContent
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Update checking is offered in both states. It is disabled while isCheckingUpdate is
        // true, with a spinner in place of the icon.
        OutlinedButton(
            onClick = onCheckForUpdates,
            enabled = !isCheckingUpdate,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
        ) {
            if (isCheckingUpdate) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = SurvivalAmber, strokeWidth = 2.dp)
            } else {
                Icon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(16.dp))
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text("CHECK FOR UPDATES", fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = onOpenPortalPage, modifier = Modifier.align(Alignment.CenterHorizontally), content = statusSingletons.portalButtonContent)
    }

    // Every way out of the confirmation resets the flag, but only the confirm button also calls
    // onUnlinkDevice, after hiding the confirmation.
    if (confirmUnlink) {
        AlertDialog(
            onDismissRequest = { confirmUnlink = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmUnlink = false
                        onUnlinkDevice()
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = EmergencyDistressRed),
                    content = statusSingletons.unlinkConfirmLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmUnlink = false }, content = statusSingletons.cancelLabel)
            },
            title = statusSingletons.unlinkDialogTitle,
            text = statusSingletons.unlinkDialogText,
            shape = RoundedCornerShape(16.dp),
            containerColor = TacticalSurface
        )
    }
}

/**
 * Both dismissing and the Continue button call onDismiss. The outlined button calls only
 * onActivateNow, so closing the reminder then is up to the caller.
 */
@Composable
fun TrialStartupDialog(
    daysLeft: Int,
    onDismiss: () -> Unit,
    onActivateNow: () -> Unit
) {
    // The word is singular only for exactly 1, so 0 reads "0 days" and 2 reads "2 days".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SurvivalAmber, contentColor = Color.Black),
                content = trialSingletons.continueTrialButtonContent
            )
        },
        dismissButton = {
            OutlinedButton(
                onClick = onActivateNow,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                content = trialSingletons.activateKeyButtonContent
            )
        },
        icon = { Icon(Icons.Default.HourglassTop, contentDescription = null, tint = SurvivalAmber) },
        title = { Text("FREE TRIAL ACTIVE", color = Color.White, fontWeight = FontWeight.ExtraBold) },
        text = {
            Text(
                "$daysLeft ${if (daysLeft == 1) "day" else "days"} left in your free trial. Activate a license key to keep every tool after it ends.",
                color = Color.LightGray
            )
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = TacticalSurface
    )
}
