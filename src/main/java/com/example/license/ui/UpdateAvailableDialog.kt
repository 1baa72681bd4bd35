/*
 * An alert that presents one UpdateInfo and reports the user's choice. Later and dismissing both
 * call onDismiss, so hiding the dialog and opening the link are the caller's work. Every field is
 * shown as received, without checks, so an empty field produces a line such as "Size: " with
 * nothing after it. The dialog makes no comparison of its own; whether to show it at all is
 * decided outside.
 */
package com.example.license.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.license.UpdateInfo
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalSurface

/** Download hands updateInfo.downloadUrl to the caller, which opens it. */
@Composable
fun UpdateAvailableDialog(
    updateInfo: UpdateInfo,
    onDismiss: () -> Unit,
    onDownload: (String) -> Unit
) {
    // Download does not call onDismiss, so the dialog stays open until the caller hides it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onDownload(updateInfo.downloadUrl) },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SurvivalAmber, contentColor = Color.Black)
            ) {
                Text("DOWNLOAD", fontWeight = FontWeight.ExtraBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("LATER", color = Color.Gray)
            }
        },
        icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null, tint = SurvivalAmber) },
        title = { Text("UPDATE AVAILABLE", color = Color.White, fontWeight = FontWeight.ExtraBold) },
        text = {
            Column {
                Text(updateInfo.appName, color = SurvivalAmber, fontWeight = FontWeight.Bold)
                // Shows the installed version beside the server's, for example "v1.2.0 → v1.3.0",
                // in monospace so the digits line up.
                Text(
                    "v${updateInfo.currentVersion} → v${updateInfo.latestVersion}",
                    color = Color.White,
                    fontFamily = FontFamily.Monospace
                )
                Text("Size: ${updateInfo.fileSize}", color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
                Text("Requires: ${updateInfo.minRequirements}", color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.height(8.dp))
                // The features text is shown as one block below a spacer, with any line breaks it
                // carries kept as they are.
                Text(updateInfo.features, color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = TacticalSurface
    )
}
