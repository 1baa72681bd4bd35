/*
 * Shows a category's label as one unwrapped line of small monospace text, used as the chip label
 * by CategoryChip.
 */
package com.example.ui.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

class CategoryLabel(private val cat: UnitCategory) {
    @Composable
    fun Content() {
        Text(
            cat.label,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1
        )
    }
}
