/*
 * Lays out one contact card row: a text column with the contact's title, country or organisation
 * and description, and a red dial button beside it. Content extends ColumnScope, so it must run
 * inside a column-scoped parent such as the card's content. The button's click handler is a
 * remembered DialContactOnClick, and its label comes from DialButtonLabel.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.manual.EmergencyDispatchContact
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.TacticalCyan

/**
 * Column content inside the outer `Card` — holds the contact info column and
 * the small dial button.
 */
internal class DialContactCardContent(
    private val contact: EmergencyDispatchContact,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        // SpaceBetween pushes the button to the far end of the row, and CenterVertically centres
        // it against the text column's height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column only the width left after the button is measured,
            // so long descriptions wrap instead of pushing the button out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = contact.title,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = contact.countryOrOrg,
                    color = TacticalCyan,
                    fontSize = 10.sp,
                )
                Text(
                    text = contact.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                )
            }

            // Keyed on contact and context, remember keeps one handler across recompositions and
            // builds a new one only when either key changes.
            val onClickDial = remember(contact, context) { DialContactOnClick(contact, context) }
            Button(
                onClick = onClickDial,
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = EmergencyDistressRed,
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) {
                // with brings the label object into scope so its RowScope.Content extension can be
                // called; the Button's content lambda supplies the RowScope receiver.
                with(DialButtonLabel(contact)) {
                    Content()
                }
            }
        }
    }
}
