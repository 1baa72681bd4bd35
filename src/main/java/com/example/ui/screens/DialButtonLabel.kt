/*
 * Draws the dial button's label: a small phone icon, a 4 dp gap, then "DIAL" followed by the
 * contact's dial number. Content extends RowScope, so it can only be called inside a Row-scoped
 * lambda, such as a Button's content, by bringing an instance into scope with
 * with(DialButtonLabel(contact)).
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.manual.EmergencyDispatchContact

/**
 * Row content rendered inside the dial button.
 */
internal class DialButtonLabel(
    private val contact: EmergencyDispatchContact,
) {
    @Composable
    fun RowScope.Content() {
        // The icon has no content description, so accessibility services announce only the text
        // beside it.
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "DIAL ${contact.dialNumber}",
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
        )
    }
}
