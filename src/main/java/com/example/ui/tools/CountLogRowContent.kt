/*
 * Draws one count-log row for a lazy list. It looks up the entry at the given index and spreads
 * three small monospace texts across the full width: the timestamp in gray, the signed delta, and
 * the entry's count labelled as a total in white.
 */
package com.example.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen

private class CountLogRowContent(private val items: List<CountLogEntry>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the list lookup throws.
        val entry = items[i]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(entry.timestamp, color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            Text(
                text = if (entry.delta >= 0) "+${entry.delta}" else "${entry.delta}",
                color = if (entry.delta >= 0) FieldMedicGreen else EmergencyDistressRed,
                fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
            )
            Text("Total: ${entry.count}", color = Color.White, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
