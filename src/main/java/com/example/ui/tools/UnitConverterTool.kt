/*
 * Converts a typed number between units of one UnitCategory and shows the result to eight
 * significant digits. UnitConverterTool holds the chosen category, the from and to unit indices
 * and the raw input text. The indices are re-created at 0 and 1 whenever the category changes.
 * Each composition parses the text, passes it with the two chosen UnitItems to convertUnit, and
 * formats the value with formatConverted. CategoryChip and the two unit-item helpers receive the
 * state holders themselves, so a tap there changes the state and the screen recomposes.
 */
package com.example.ui.tools

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import java.math.BigDecimal
import java.math.MathContext

/**
 * Converts value from one unit to another of the same category. Temperatures go through Celsius,
 * because their scales differ by an offset that the 1.0 factors cannot carry.
 */
internal fun convertUnit(value: Double, category: UnitCategory, from: UnitItem, to: UnitItem): Double {
    // Non-temperature units scale linearly through a base unit. For example, with a factor of 1000
    // for the source and 1 for the target, 5 becomes 5 * 1000 / 1 = 5000.
    if (category != UnitCategory.TEMP) return value * from.factorToBase / to.factorToBase
    // Any symbol other than °F or K is taken as Celsius. For example, 212 °F gives (212 - 32) * 5
    // / 9 = 100 °C, and converting that to K adds 273.15 for 373.15.
    val celsius = when (from.symbol) {
        "°F" -> (value - 32.0) * 5.0 / 9.0
        "K" -> value - 273.15
        else -> value
    }
    return when (to.symbol) {
        "°F" -> celsius * 9.0 / 5.0 + 32.0
        "K" -> celsius + 273.15
        else -> celsius
    }
}

/**
 * Unit converter over eight categories: type a value, pick the category and the from/to units,
 * swap them, and read the result.
 */
@Composable
fun UnitConverterTool(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // Plain remember keeps the category, the indices and the text only while this composable stays
    // in composition.
    val selectedCategory = remember { mutableStateOf(UnitCategory.LENGTH) }
    // Fresh indices for each category, so a pick from a longer list never indexes past a shorter
    // one.
    val fromUnitIndex = remember(selectedCategory.value) { mutableIntStateOf(0) }
    val toUnitIndex = remember(selectedCategory.value) { mutableIntStateOf(1) }
    var inputText by remember { mutableStateOf("1") }

    // CategoryChip receives the categories as an untyped array together with the selectedCategory
    // holder itself, not its value, so the chip can write the new category back.
    val categories: Array<Any?> = UnitCategory.entries.toTypedArray()
    val categoryChip = CategoryChip(categories, selectedCategory)
    val category = selectedCategory.value
    val unitIndices = category.units.indices.toList()
    val fromItem = UnitConverterToolFromUnitItem(unitIndices, selectedCategory, fromUnitIndex)
    val toItem = UnitConverterToolToUnitItem(unitIndices, selectedCategory, toUnitIndex)
    // These are read from the keyed indices, so right after a category switch they are units 0 and
    // 1 of the new list.
    val fromUnit = category.units[fromUnitIndex.intValue]
    val toUnit = category.units[toUnitIndex.intValue]

    // Text that is not a finite number gives no result rather than an error.
    val input = inputText.toDoubleOrNull()?.takeIf { it.isFinite() }
    // The result is checked again because a finite input can still overflow. For example, 1e308
    // times a large factor is Infinity, which shows as -- while the input field shows no error.
    val result = input?.let { convertUnit(it, category, fromUnit, toUnit) }?.takeIf { it.isFinite() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TacticalObsidian)
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = UnitConverterToolComposables.arrowBackIcon)
            Spacer(modifier = Modifier.width(4.dp))
            Column {
                Text(
                    text = "UNIT CONVERTER",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = "MULTI-CATEGORY METROLOGY",
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(categories.size) { i -> categoryChip.Content(this, i) }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // isError and the supporting text follow input, not result. Empty text, a lone minus sign,
        // or "1e999" (which parses to Infinity) all mark the field red.
        OutlinedTextField(
            value = inputText,
            onValueChange = { inputText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("VALUE (${fromUnit.name})", fontFamily = FontFamily.Monospace, fontSize = 11.sp) },
            suffix = { Text(fromUnit.symbol, fontFamily = FontFamily.Monospace) },
            isError = input == null,
            supportingText = if (input == null) {
                { Text("Enter a number", fontFamily = FontFamily.Monospace, fontSize = 11.sp) }
            } else null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontFamily = FontFamily.Monospace, fontSize = 18.sp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = SurvivalAmber,
                unfocusedBorderColor = TacticalBorder,
                focusedLabelColor = SurvivalAmber,
                unfocusedLabelColor = Color.Gray,
                errorBorderColor = EmergencyDistressRed
            )
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(text = "FROM", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both unit rows list positions in category.units, the same positions that
            // fromUnitIndex and toUnitIndex hold.
            items(unitIndices.size, key = UnitConverterToolItemKey({ it }, unitIndices)) { i -> fromItem(this, i) }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            // Swapping exchanges only the indices and leaves the text alone, so the same number is
            // now read in the former target unit and the result recomputes on the next
            // composition.
            IconButton(
                onClick = {
                    val from = fromUnitIndex.intValue
                    fromUnitIndex.intValue = toUnitIndex.intValue
                    toUnitIndex.intValue = from
                },
                content = UnitConverterToolComposables.swapUnitsIcon
            )
        }

        Text(text = "TO", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(unitIndices.size, key = UnitConverterToolItemKey({ it }, unitIndices)) { i -> toItem(this, i) }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = TacticalSurface),
            border = BorderStroke(1.dp, FieldMedicGreen.copy(alpha = 0.5f))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Shows -- when either the input or the converted value is not finite; otherwise
                // it shows the formatted number followed by the target symbol.
                Text(text = "RESULT (${toUnit.name})", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                // formatConverted rounds the exact binary value. For example, 1.0 / 3.0 shows as
                // 0.33333333, and 1000.0 strips to 1E+3 but prints as 1000 through toPlainString.
                Text(
                    text = if (result == null) "--" else "${formatConverted(result)} ${toUnit.symbol}",
                    color = FieldMedicGreen,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}

/** Eight significant digits, without trailing zeros or an exponent. */
private fun formatConverted(value: Double): String =
    BigDecimal(value).round(MathContext(8)).stripTrailingZeros().toPlainString()
