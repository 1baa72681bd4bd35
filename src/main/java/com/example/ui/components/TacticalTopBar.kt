/*
 * Draws a stateless app top bar as a Compose Surface: a left title cluster and a right row of
 * status pills and toggle buttons. Every value shown comes from the parameters, and every tap goes
 * straight to a caller-supplied lambda, so the caller owns all state and must pass in new values
 * for the bar to change. The width available after padding picks one of three layouts. Those
 * layouts change the title text, font sizes, pill padding and whether the status line appears.
 * Battery level, license state, satellite state, low power and night vision each choose their own
 * colors and icons.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.EnergySavingsLeaf
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.SatelliteAlt
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.emergencyDistressRed
import com.example.ui.theme.fieldMedicGreen
import com.example.ui.theme.survivalAmber

@Composable
fun TacticalTopBar(
    batteryPercent: Int,
    satelliteActive: Boolean,
    onOpenBatteryHub: () -> Unit,
    onOpenSatelliteSos: () -> Unit,
    nightVisionOn: Boolean,
    onToggleNightVision: () -> Unit,
    lowPowerOn: Boolean,
    onToggleLowPower: () -> Unit,
    @Suppress("UNUSED_PARAMETER") unusedFlag: Boolean,
    @Suppress("UNUSED_PARAMETER") onToggleWave: () -> Unit,
    isLicensed: Boolean = false,
    licenseName: String = "FREE",
    daysLeft: Int = 0,
    showUpdate: Boolean = false,
    onLicenseClick: () -> Unit = {},
    onUpdateClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The 4dp tonal elevation lifts the bar's color off the plain surface without casting a
    // shadow, since shadowElevation is 0.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
        shadowElevation = 0.dp
    ) {
        // Because padding modifiers come before the content, maxWidth below is measured after the
        // 8dp horizontal padding on each side, not as the full screen width.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // The two breakpoints nest: under 330dp both flags are true, from 330dp up to but not
            // including 380dp only compactTopBar is true, and at 380dp or more neither is.
            val compactTopBar = maxWidth < 380.dp
            val veryTightTopBar = maxWidth < 330.dp

            // SpaceBetween pins the title cluster to the start and the controls row to the end,
            // with any spare width between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left side: Title & Status
                Row(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .clickable { onOpenBatteryHub() }
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The shield tint switches to the theme primary color while night vision is
                    // on, so it follows whatever scheme the caller applies for that mode.
                    Icon(
                        imageVector = Icons.Default.Shield,
                        contentDescription = "Ultimate Survival Tools",
                        modifier = Modifier.size(if (compactTopBar) 20.dp else 24.dp),
                        tint = if (nightVisionOn) MaterialTheme.colorScheme.primary else survivalAmber
                    )
                    // The left cluster above uses weight(1f, fill = false), so it may shrink to
                    // leave room for the right-hand controls but never stretches to fill spare
                    // width. Tapping anywhere in it opens the battery hub, the same action as the
                    // battery pill.
                    Spacer(modifier = Modifier.width(5.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Worked example: at a maxWidth of 350dp, veryTightTopBar is false and
                        // compactTopBar is true, so the title is "SURVIVAL TOOLS" at 11sp with
                        // 0.5sp letter spacing.
                        val resolvedTitle = when {
                            veryTightTopBar -> "SURVIVAL"
                            compactTopBar -> "SURVIVAL TOOLS"
                            else -> "ULTIMATE SURVIVAL"
                        }
                        // A single line with ellipsis keeps the bar one row tall when the title
                        // still does not fit the space the weighted cluster is given.
                        Text(
                            text = resolvedTitle,
                            style = MaterialTheme.typography.titleSmall.copy(
                                fontWeight = FontWeight.Black,
                                fontSize = if (compactTopBar) 11.sp else 13.sp,
                                letterSpacing = if (compactTopBar) 0.5.sp else 1.sp
                            ),
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis
                        )
                        
                    // The status line is left out below 330dp, so on the narrowest widths the
                    // title column holds only the shortened title.
                    if (!veryTightTopBar) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The 5dp dot repeats the low-power state in color: amber while low
                            // power is on and green otherwise, in step with the label beside it.
                            Box(
                                modifier = Modifier
                                    .size(5.dp)
                                    .background(
                                        color = if (lowPowerOn) survivalAmber else fieldMedicGreen,
                                        shape = MaterialTheme.shapes.extraSmall
                                    )
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // The fixed 9sp size does not follow the compact flags, unlike most
                            // other text in the bar.
                            Text(
                                text = if (lowPowerOn) "ECO LOW-PWR" else "SYSTEM ACTIVE",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = 9.sp
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }

                // Right side: Toggle Buttons & Status Shortcuts
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(if (compactTopBar) 3.dp else 4.dp)
                ) {
                    // The update pill is only placed when showUpdate is true, and it comes first
                    // in the controls row, ahead of the license pill. Its clicks go to
                    // onUpdateClick.
                    if (showUpdate) {
                        Surface(
                            modifier = Modifier
                                .testTag("topbar_update_pill"),
                            shape = RoundedCornerShape(12.dp),
                            color = fieldMedicGreen,
                            onClick = onUpdateClick
                        ) {}
                    }

                    // License / Access Status Pill
                    val licenseColor = if (isLicensed) fieldMedicGreen else survivalAmber
                    // When licensed, the label is the first four characters of the name in upper
                    // case, so "Premium" becomes "PREM" and a shorter name is shown whole. When
                    // unlicensed, it is the day count with a "D" suffix, so 7 gives "7D" and the
                    // default of 0 gives "0D".
                    val licenseLabel = if (isLicensed) licenseName.take(4).uppercase() else "${daysLeft}D"
                    // The pill background is the license color at 18% alpha, while the icon and
                    // text use the same color at full strength. Green means licensed and amber
                    // means not licensed.
                    Surface(
                        modifier = Modifier.testTag("topbar_license_pill"),
                        shape = RoundedCornerShape(12.dp),
                        color = licenseColor.copy(alpha = 0.18f),
                        onClick = onLicenseClick
                    ) {
                        // The horizontal padding drops from 6dp to 5dp in compact layouts. The
                        // satellite and battery pills use the same padding, so all three pills
                        // keep a matching shape.
                        Row(
                            modifier = Modifier.padding(horizontal = if (compactTopBar) 5.dp else 6.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The licensed state uses a verified-user icon, and the unlicensed
                            // state falls back to the same shield used in the title cluster.
                            Icon(
                                imageVector = if (isLicensed) Icons.Default.VerifiedUser else Icons.Default.Shield,
                                contentDescription = "License Status",
                                modifier = Modifier.size(11.dp),
                                tint = licenseColor
                            )
                            Spacer(modifier = Modifier.width(2.dp))
                            Text(
                                text = licenseLabel,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = if (compactTopBar) 9.sp else 10.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                color = licenseColor
                            )
                        }
                    }

                    // Satellite Status Pill
                    Surface(
                        modifier = Modifier
                            .testTag("topbar_satellite_pill"),
                        shape = RoundedCornerShape(12.dp),
                        color = if (satelliteActive) fieldMedicGreen.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant,
                        onClick = onOpenSatelliteSos
                    ) {
                        // When the satellite is active, the pill gets a 20% green background with
                        // green icon and text. When it is not, the pill uses the plain
                        // surfaceVariant background, an amber icon and onSurface text.
                        Row(
                            modifier = Modifier.padding(horizontal = if (compactTopBar) 5.dp else 6.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                imageVector = Icons.Default.SatelliteAlt,
                                contentDescription = "Satellite",
                                modifier = Modifier.size(11.dp),
                                tint = if (satelliteActive) fieldMedicGreen else survivalAmber
                            )
                            Spacer(modifier = Modifier.width(2.dp))
                            // The label is fixed text and does not change with satelliteActive;
                            // only its colors do.
                            Text(
                                text = "NTN",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = if (compactTopBar) 9.sp else 10.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                color = if (satelliteActive) fieldMedicGreen else MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }

                    // Battery Status Pill
                    val batteryColor = when {
                        // The thresholds are strict comparisons. So 51 and above is green, 21 to
                        // 50 is amber, and 20 or below, including 0 and negative input, is red.
                        // For example, exactly 50 shows amber and exactly 20 shows red.
                        batteryPercent > 50 -> fieldMedicGreen
                        batteryPercent > 20 -> survivalAmber
                        else -> emergencyDistressRed
                    }
                    // Unlike the satellite pill, this pill keeps a neutral surfaceVariant
                    // background at every level, so only the icon and text carry the battery
                    // color.
                    Surface(
                        modifier = Modifier
                            .testTag("topbar_battery_pill"),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        onClick = onOpenBatteryHub
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = if (compactTopBar) 5.dp else 6.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                imageVector = Icons.Default.BatteryChargingFull,
                                contentDescription = "Battery",
                                modifier = Modifier.size(12.dp),
                                tint = batteryColor
                            )
                            Spacer(modifier = Modifier.width(2.dp))
                            // The percentage is printed as passed in, with no clamping, so a value
                            // such as 105 or -1 appears exactly as given.
                            Text(
                                text = "$batteryPercent%",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = if (compactTopBar) 9.sp else 10.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                color = batteryColor
                            )
                        }
                    }

                    // Low Power toggle
                    IconButton(
                        onClick = onToggleLowPower,
                        modifier = Modifier
                            .size(32.dp)
                            .testTag("toggle_low_power_button")
                    ) {
                        // The icon swaps to a leaf tinted green while low power is on. When it is
                        // off, it shows a power symbol in the muted onSurfaceVariant color.
                        Icon(
                            imageVector = if (lowPowerOn) Icons.Default.EnergySavingsLeaf else Icons.Default.PowerSettingsNew,
                            contentDescription = "Toggle low power mode",
                            modifier = Modifier.size(17.dp),
                            tint = if (lowPowerOn) fieldMedicGreen else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    // Night Vision toggle
                    IconButton(
                        onClick = onToggleNightVision,
                        modifier = Modifier
                            .size(32.dp)
                            .testTag("toggle_night_vision_button")
                    ) {
                        // The icon stays the same in both states. Only its tint changes, to the
                        // distress red while night vision is on.
                        Icon(
                            imageVector = Icons.Default.Visibility,
                            contentDescription = "Toggle night vision mode",
                            modifier = Modifier.size(17.dp),
                            tint = if (nightVisionOn) emergencyDistressRed else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
