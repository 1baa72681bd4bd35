/*
 * Renders the battery page from five flows of the view model's batteryOptimizer: live telemetry,
 * the drain share per subsystem, the chosen power profile, the torch auto-off choice and its
 * countdown. Each flow is collected as Compose state, so any emission recomposes the page. A tap
 * on a profile card or timer chip only calls setPowerProfile or setTorchAutoOffTimer on the view
 * model; the shown selection changes once the matching flow emits the new value. Padding and text
 * shrink below 360 dp, and the content width is capped at 600 dp.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hardware.PowerProfile
import com.example.hardware.TorchAutoOffTimer
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.TacticalCyan
import com.example.viewmodel.SurvivalViewModel

/**
 * The opt-in is needed because FlowRow, used for the timer chips, belongs to the experimental
 * layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BatteryScreen(
    viewModel: SurvivalViewModel,
    modifier: Modifier = Modifier
) {
    // collectAsState starts from each StateFlow's current value and recomposes on every later
    // emission; the screen never writes to these flows itself.
    val telemetry by viewModel.batteryOptimizer.telemetry.collectAsState()
    val stats by viewModel.batteryOptimizer.subsystemStats.collectAsState()
    val profile by viewModel.batteryOptimizer.currentProfile.collectAsState()
    val autoOff by viewModel.batteryOptimizer.autoOffTimer.collectAsState()
    // Nullable: null means no countdown is running.
    val secondsLeft by viewModel.batteryOptimizer.timerSecondsRemaining.collectAsState()

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Measured from the constraints given to this box; it drives the smaller padding and font
        // sizes for narrow phones.
        val isVerySmall = maxWidth < 360.dp
        // Same colour bands as the top bar's battery pill.
        val levelColor = when {
            // The limits are exclusive: 51 % is green, 50 % and 21 % are amber, 20 % and below is
            // red.
            telemetry.percentage > 50 -> FieldMedicGreen
            telemetry.percentage > 20 -> SurvivalAmber
            else -> EmergencyDistressRed
        }

        // widthIn caps the column at 600 dp, and the box's TopCenter alignment centres it on wide
        // screens; the whole page scrolls as one column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 600.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (isVerySmall) 10.dp else 16.dp, vertical = 12.dp)
        ) {
            // 1. Live telemetry from the battery broadcast
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The charging flag switches both this icon and the status label beside
                        // the percentage.
                        Icon(
                            imageVector = if (telemetry.isCharging) Icons.Filled.BatteryChargingFull else Icons.Filled.BatteryStd,
                            contentDescription = null,
                            tint = levelColor,
                            modifier = Modifier.size(36.dp)
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // The test tag lets UI tests find the percentage text.
                        Text(
                            text = "${telemetry.percentage}%",
                            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Black),
                            color = levelColor,
                            modifier = Modifier.testTag("battery_percent_text")
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = if (telemetry.isCharging) "CHARGING" else "ON BATTERY",
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // format without a locale uses the device default, so some locales show a
                    // comma as the decimal separator; one decimal, so 31.46 reads "31.5".
                    TelemetryRow("Temperature", "%.1f °C / %.1f °F".format(telemetry.temperatureCelsius, telemetry.temperatureFahrenheit))
                    TelemetryRow("Voltage", "${telemetry.voltageMv} mV")
                    TelemetryRow("Health", telemetry.health)
                    // Two decimals, so an estimate of 1.234 reads "1.23 W".
                    TelemetryRow("Estimated draw", "%.2f W".format(telemetry.currentPowerDrawWattsEstimate))
                    Spacer(modifier = Modifier.height(6.dp))
                    // The three runtimes come straight from the telemetry (current load, eco and
                    // extreme), one decimal each.
                    TelemetryRow("Runtime (current profile)", "%.1f h".format(telemetry.estimatedHoursRemainingCurrentLoad))
                    TelemetryRow("Runtime (eco)", "%.1f h".format(telemetry.estimatedHoursRemainingEcoMode))
                    TelemetryRow("Runtime (extreme)", "%.1f h".format(telemetry.estimatedHoursRemainingExtremeMode))
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 2. Where the power goes under the chosen profile
            SectionLabel("SUBSYSTEM DRAIN")
            // Each label and percentage pair drives one row, so adding a subsystem means adding a
            // pair here.
            listOf(
                "Flashlight" to stats.flashlightPercent,
                "Display" to stats.displayPercent,
                "Sensors & GPS" to stats.sensorsGpsPercent,
                "Background CPU" to stats.backgroundCpuPercent
            ).forEach { (name, percent) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The fixed label width makes every bar start at the same x position.
                    Text(name, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(110.dp))
                    // Progress is a fraction of the bar: 35 becomes 0.35.
                    LinearProgressIndicator(
                        progress = { percent / 100f },
                        modifier = Modifier.weight(1f),
                        color = TacticalCyan,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                    Text("$percent%", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 8.dp))
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 3. Power profiles: screen brightness, sensor rate and GPS precision
            SectionLabel("POWER PROFILE")
            // One card per PowerProfile entry, in declaration order; the selected one is tinted
            // and shows a check icon.
            PowerProfile.entries.forEach { option ->
                val isSelected = option == profile
                // The test tag is built from the lower-cased enum name, so renaming an entry
                // changes the tag that tests look for.
                OutlinedCard(
                    onClick = { viewModel.setPowerProfile(option) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .testTag("power_profile_${option.name.lowercase()}"),
                    colors = CardDefaults.outlinedCardColors(
                        containerColor = if (isSelected) FieldMedicGreen.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surface
                    )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                            contentDescription = null,
                            tint = if (isSelected) FieldMedicGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(22.dp)
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // weight(1f) gives the texts the rest of the row beside the icon, so long
                        // descriptions wrap instead of widening the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = option.label,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontSize = if (isVerySmall) 13.sp else 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                            Text(
                                text = option.description,
                                style = MaterialTheme.typography.labelSmall.copy(fontSize = if (isVerySmall) 10.sp else 11.sp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 4. Torch auto-off; the countdown runs while the torch is lit.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Timer, contentDescription = null, tint = SurvivalAmber, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(6.dp))
                // Minutes and zero-padded seconds, so 125 seconds reads "2:05". With no countdown
                // only the plain label shows, in the muted colour.
                Text(
                    text = secondsLeft?.let { "TORCH AUTO-OFF IN %d:%02d".format(it / 60, it % 60) } ?: "TORCH AUTO-OFF",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
                    color = if (secondsLeft != null) SurvivalAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("auto_off_countdown_text")
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // FlowRow wraps the chips onto further lines when they don't fit the width.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // One chip per TorchAutoOffTimer entry; it is selected when it equals the
                // collected autoOff value.
                TorchAutoOffTimer.entries.forEach { timer ->
                    FilterChip(
                        selected = timer == autoOff,
                        onClick = { viewModel.setTorchAutoOffTimer(timer) },
                        label = { Text(timer.label, fontSize = if (isVerySmall) 11.sp else 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = SurvivalAmber.copy(alpha = 0.25f)),
                        modifier = Modifier.testTag("auto_off_${timer.name.lowercase()}")
                    )
                }
            }
            // Trailing space so the last chips don't sit against the bottom edge when scrolled to
            // the end.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Puts the label at the start and the value at the end of a full-width row; SpaceBetween pushes
 * them apart.
 */
@Composable
private fun TelemetryRow(name: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
    }
}
