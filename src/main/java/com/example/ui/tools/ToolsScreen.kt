/*
 * Shows either a filterable grid of tools or one open tool, chosen by a saved tool id. ToolsScreen
 * keeps three saveable states: the open id, the search text and the chosen category. While the id
 * matches a ToolItem, that tool's composable fills the screen, and both its onBack and the system
 * Back clear the id. Otherwise the search field and the category chips narrow ToolItem.entries
 * down to a grid of cards, and tapping a card stores that card's id, which opens the tool on the
 * next composition.
 */
package com.example.ui.tools

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalObsidian
import com.example.ui.theme.TacticalSurface
import com.example.viewmodel.SurvivalViewModel

/**
 * The Tools tab: a searchable, category-filtered grid of tools. A tapped tool replaces the grid
 * until its own back button or the system Back returns. Every tool keeps its own state, so the
 * view model is not read here.
 */
@Composable
fun ToolsScreen(
    viewModel: SurvivalViewModel,
    modifier: Modifier = Modifier
) {
    // Tools are looked up by id, which ToolItem keeps unique.
    var openToolId by rememberSaveable { mutableStateOf<String?>(null) }
    // rememberSaveable keeps the open tool, the query and the category across configuration
    // changes, so rotating the device neither closes a tool nor clears the filter.
    var query by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf(ToolCategory.ALL) }
    // An id that matches no entry resolves to null, which falls back to the grid instead of
    // failing.
    val openTool = ToolItem.entries.firstOrNull { it.id == openToolId }

    // Enabled only while a tool is open, so Back pressed on the grid is left to handlers further
    // out. Once it fires, openTool becomes null and the handler turns itself off on the next
    // composition.
    BackHandler(enabled = openTool != null) { openToolId = null }

    if (openTool != null) {
        // One shared callback for every tool; it has the same effect as the BackHandler.
        val onBack = { openToolId = null }
        // Each ToolItem entry needs its own branch here to be openable. Every tool receives this
        // screen's modifier, so it fills the same space the grid did.
        when (openTool) {
            ToolItem.COUNTER -> CounterTool(modifier = modifier, onBack = onBack)
            ToolItem.FLIP_COIN -> CoinFlipTool(modifier = modifier, onBack = onBack)
            ToolItem.METRONOME -> MetronomeTool(modifier = modifier, onBack = onBack)
            ToolItem.DICE_ROLL -> DiceRollTool(modifier = modifier, onBack = onBack)
            ToolItem.SOUND_METER -> SoundMeterTool(modifier = modifier, onBack = onBack)
            ToolItem.SPEEDOMETER -> SpeedometerTool(modifier = modifier, onBack = onBack)
            ToolItem.STOPWATCH -> StopwatchTool(modifier = modifier, onBack = onBack)
            ToolItem.CLOCK -> ClockTool(modifier = modifier, onBack = onBack)
            ToolItem.BUBBLE_LEVEL -> BubbleLevelTool(modifier = modifier, onBack = onBack)
            ToolItem.PROTRACTOR -> ProtractorTool(modifier = modifier, onBack = onBack)
            ToolItem.RULER -> RulerTool(modifier = modifier, onBack = onBack)
            ToolItem.VIBROMETER -> VibrometerTool(modifier = modifier, onBack = onBack)
            ToolItem.LIGHT_METER -> LightMeterTool(modifier = modifier, onBack = onBack)
            ToolItem.MIRROR -> MirrorTool(modifier = modifier, onBack = onBack)
            ToolItem.MAGNIFIER -> MagnifierTool(modifier = modifier, onBack = onBack)
            ToolItem.UNIT_CONVERTER -> UnitConverterTool(modifier = modifier, onBack = onBack)
        }
    } else {
        // No ToolItem carries ALL, so ALL is matched here. The query matches title, subtitle or
        // id, ignoring case: "dice" finds "Dice & RNG", "level" finds "Bubble Level".
        val needle = query.trim()
        // Trimming turns a query of only spaces into an empty needle. An empty needle is contained
        // in every string, so a blank query keeps every tool of the chosen category.
        val tools = ToolItem.entries.filter { tool ->
            (category == ToolCategory.ALL || tool.category == category) &&
                (tool.title.contains(needle, ignoreCase = true) ||
                    tool.subtitle.contains(needle, ignoreCase = true) ||
                    tool.id.contains(needle, ignoreCase = true))
        }

        Column(
            modifier = modifier
                .fillMaxSize()
                .background(TacticalObsidian)
                .padding(16.dp)
        ) {
            // The clear button appears whenever the raw query is non-empty, so even a query of
            // spaces shows it. Tapping it empties the text and with it the filter.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ToolsScreenComposables.searchPlaceholderText,
                leadingIcon = ToolsScreenComposables.searchIcon,
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = { query = "" }) { ToolsScreenComposables.clearIcon() } }
                } else null,
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = SurvivalAmber,
                    unfocusedBorderColor = TacticalBorder
                )
            )

            Spacer(modifier = Modifier.height(10.dp))

            // One chip per ToolCategory, ALL included. Tapping a chip only sets category, which
            // refilters the grid on the next composition. Selection is single, because the
            // selected chip is the one equal to category.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(ToolCategory.entries, key = { it.name }) { cat ->
                    val selected = category == cat
                    // borderColor already switches on selected, so the outline is amber on the
                    // selected chip whichever of the two border colours the chip applies.
                    FilterChip(
                        selected = selected,
                        onClick = { category = cat },
                        label = {
                            Text(
                                cat.label,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                softWrap = false,
                                maxLines = 1
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = TacticalSurface,
                            labelColor = Color.LightGray,
                            selectedContainerColor = SurvivalAmber.copy(alpha = 0.25f),
                            selectedLabelColor = SurvivalAmberBright
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = selected,
                            borderColor = if (selected) SurvivalAmber else TacticalBorder,
                            selectedBorderColor = SurvivalAmber
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Adaptive(160.dp) fits as many columns as can each be at least 160dp wide, counting
            // the 10dp gaps, and shares the rest among them. For example, a 380dp content width
            // gives (380 + 10) / (160 + 10) = 2 columns of 185dp.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by id lets a card keep its item state when filtering shifts positions; a
                // repeated id would make the lazy grid throw.
                items(tools, key = { it.id }, contentType = { "tool" }) { tool ->
                    Card(
                        onClick = { openToolId = tool.id },
                        colors = CardDefaults.cardColors(containerColor = TacticalSurface),
                        border = BorderStroke(1.dp, TacticalBorder)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // No content description is given, because the title text below
                            // already names the tool.
                            Icon(
                                imageVector = tool.icon,
                                contentDescription = null,
                                tint = tool.accentColor,
                                modifier = Modifier.size(28.dp)
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // The title is cut to one line and the subtitle to two, each with an
                            // ellipsis, so cards stay close in height however long the text.
                            Text(
                                text = tool.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = tool.subtitle,
                                color = Color.Gray,
                                fontSize = 11.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}
