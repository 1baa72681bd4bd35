/*
 * Renders a centred monospace explanation above one button whose colour and contents the caller
 * supplies, and reports taps through onRequest without asking for anything itself; both tool
 * screens show it inside a card while their permission is missing.
 */
package com.example.ui.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The line that says why a tool needs a permission, with the button that asks for it. */
@Composable
fun PermissionPrompt(
    message: String,
    buttonColor: Color,
    onRequest: () -> Unit,
    modifier: Modifier = Modifier,
    buttonContent: @Composable RowScope.() -> Unit
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = message, color = Color.LightGray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Spacer(modifier = Modifier.height(10.dp))
        // The caller's RowScope content becomes the button body unchanged, so each tool picks its
        // own label; the container colour is the only default overridden.
        Button(onClick = onRequest, colors = ButtonDefaults.buttonColors(containerColor = buttonColor), content = buttonContent)
    }
}
