package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material.icons.filled.Tungsten
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hardware.TorchMode
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalCyan
import com.example.viewmodel.LanternColor
import com.example.viewmodel.SurvivalTab
import com.example.viewmodel.SurvivalViewModel

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlashlightScreen(
    viewModel: SurvivalViewModel,
    onActivateLantern: (LanternColor) -> Unit,
    modifier: Modifier = Modifier
) {
    val torchMode by viewModel.flashlight.torchMode.collectAsState()
    val isTorchOn by viewModel.flashlight.isTorchOn.collectAsState()
    val strobeHz by viewModel.flashlight.strobeFrequencyHz.collectAsState()
    val brightness by viewModel.flashlight.torchBrightnessLevel.collectAsState()
    val lantern by viewModel.screenLantern.collectAsState()

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Same breakpoint as the siren screen: under 360 dp the padding and fonts tighten.
        val isVerySmall = maxWidth < 360.dp
        val buttonSize = minOf(170.dp, maxWidth * 0.5f)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 600.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (isVerySmall) 10.dp else 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(8.dp))

            // 1. Main power button: constant light on/off. From strobe or SOS it switches to
            // constant light, as toggleConstantTorch does.
            val isConstant = torchMode == TorchMode.CONSTANT
            Box(
                modifier = Modifier
                    .size(buttonSize)
                    .clip(CircleShape)
                    .background(
                        if (isTorchOn) Brush.radialGradient(listOf(SurvivalAmberBright, SurvivalAmber))
                        else Brush.radialGradient(listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.surface))
                    )
                    .border(3.dp, if (torchMode != TorchMode.OFF) Color.White else MaterialTheme.colorScheme.outline, CircleShape)
                    .clickable { viewModel.flashlight.toggleConstantTorch() }
                    .testTag("torch_power_button"),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (torchMode != TorchMode.OFF) Icons.Filled.FlashlightOn else Icons.Filled.FlashlightOff,
                    contentDescription = if (isConstant) "Turn torch off" else "Turn torch on",
                    modifier = Modifier.size(buttonSize * 0.4f),
                    tint = if (isTorchOn) Color.Black else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = if (torchMode == TorchMode.OFF) "TORCH STANDBY" else "TORCH ${torchMode.name.replace('_', ' ')} ACTIVE",
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = if (isVerySmall) 13.sp else 15.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp
                ),
                color = if (torchMode == TorchMode.OFF) MaterialTheme.colorScheme.onSurface else SurvivalAmber,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = if (isTorchOn) "LED emitting" else "LED dark",
                style = MaterialTheme.typography.bodySmall.copy(fontSize = if (isVerySmall) 11.sp else 12.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 2. Signal modes. Tapping the running mode again turns the torch off.
            SectionLabel("SIGNAL MODES")
            TorchModeCard(
                title = "Strobe Beacon",
                subtitle = "${strobeHz.toInt()} Hz flashing for rescue visibility",
                icon = Icons.Filled.LightMode,
                isSelected = torchMode == TorchMode.STROBE,
                isVerySmall = isVerySmall,
                tag = "torch_mode_strobe",
                onClick = {
                    if (torchMode == TorchMode.STROBE) viewModel.flashlight.turnOff()
                    else viewModel.flashlight.startStrobe()
                }
            )
            // Whole hertz from 1 to 25. A running strobe restarts at the new rate.
            Slider(
                value = strobeHz,
                onValueChange = { viewModel.flashlight.setStrobeFrequency(it) },
                valueRange = 1f..25f,
                steps = 23,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .testTag("strobe_frequency_slider")
            )
            TorchModeCard(
                title = "Morse SOS Distress",
                subtitle = "Looping ... --- ... light signal",
                icon = Icons.Filled.Sos,
                isSelected = torchMode == TorchMode.SOS,
                isVerySmall = isVerySmall,
                tag = "torch_mode_sos",
                onClick = {
                    if (torchMode == TorchMode.SOS) viewModel.flashlight.turnOff()
                    else viewModel.flashlight.startSosDistress()
                }
            )

            Spacer(modifier = Modifier.height(14.dp))

            // 3. LED intensity (10-100 %); it only changes the light on devices with torch
            // strength levels.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Tungsten, contentDescription = null, tint = SurvivalAmber, modifier = Modifier.size(22.dp))
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = "LED Intensity ${(brightness * 100).toInt()}%",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = if (isVerySmall) 13.sp else 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    Slider(
                        value = brightness,
                        onValueChange = { viewModel.flashlight.setTorchBrightness(it) },
                        valueRange = 0.1f..1f,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("torch_brightness_slider")
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 4. Screen lantern: the display itself becomes the light source.
            SectionLabel("SCREEN LANTERN")
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                LanternColor.entries.forEach { color ->
                    FilterChip(
                        selected = lantern.isActive && lantern.color == color,
                        onClick = {
                            viewModel.setScreenLantern(true, color)
                            onActivateLantern(color)
                        },
                        label = { Text(color.label, fontSize = if (isVerySmall) 11.sp else 12.sp) },
                        leadingIcon = {
                            Box(
                                modifier = Modifier
                                    .size(12.dp)
                                    .clip(CircleShape)
                                    .background(Color(color.argb))
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = SurvivalAmber.copy(alpha = 0.25f)),
                        modifier = Modifier.testTag("lantern_${color.name.lowercase()}")
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 5. Sub-screens of this tab; they have no bottom-bar item of their own.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OutlinedButton(
                    onClick = { viewModel.setTab(SurvivalTab.ACOUSTIC_SIREN) },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("open_siren_button")
                ) {
                    Icon(Icons.Filled.Campaign, contentDescription = null, tint = EmergencyDistressRed, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("SIREN", fontWeight = FontWeight.Bold)
                }
                OutlinedButton(
                    onClick = { viewModel.setTab(SurvivalTab.BATTERY_HUB) },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("open_power_button")
                ) {
                    Icon(Icons.Filled.BatteryChargingFull, contentDescription = null, tint = TacticalCyan, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("POWER", fontWeight = FontWeight.Bold)
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

@Composable
internal fun SectionLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
    )
}

@Composable
private fun TorchModeCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    isSelected: Boolean,
    isVerySmall: Boolean,
    tag: String,
    onClick: () -> Unit
) {
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag(tag),
        colors = CardDefaults.outlinedCardColors(
            containerColor = if (isSelected) SurvivalAmber.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surface
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, tint = if (isSelected) SurvivalAmberBright else SurvivalAmber, modifier = Modifier.size(22.dp))
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = if (isVerySmall) 13.sp else 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = if (isVerySmall) 10.sp else 11.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
