/*
 * Draws the app's bottom navigation bar with six fixed destinations and reports taps back to the
 * caller. The bar reads its available width, and below 360 dp it shrinks the icons and label text
 * and shortens the first-aid label. Selection comes from the current tab passed in, so the caller
 * owns the state. A tap only calls onTabSelected, and the highlight moves when the caller
 * recomposes with a new currentTab. Some tabs without an item of their own light up a parent item
 * instead.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.viewmodel.SurvivalTab

/**
 * Holds no state, so the caller must pass the chosen tab back as currentTab or the highlight stays
 * where it was.
 */
@Composable
fun TacticalBottomNav(
    currentTab: com.example.viewmodel.SurvivalTab,
    onTabSelected: (com.example.viewmodel.SurvivalTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // BoxWithConstraints exposes maxWidth from the incoming layout constraints, and every size
    // choice below depends on it.
    BoxWithConstraints(modifier = modifier) {
        // Example: a 320 dp wide bar makes this true, giving 20 dp icons, 10 sp labels and
        // "Medic"; at 411 dp it is false, giving 22 dp icons, 11 sp labels and "First Aid".
        val compactItemLabels = maxWidth < 360.dp
        // The navigation-bar window insets pad the bar so its items sit clear of the system
        // gesture or button area.
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
            windowInsets = WindowInsets.navigationBars,
            modifier = Modifier.testTag("tactical_bottom_navigation")
        ) {
            // List order is display order, and each entry pairs a tab with its label and icon. The
            // list is rebuilt on each recomposition, so the first-aid label follows the latest
            // width check.
            val navItems = listOf(
                Triple(com.example.viewmodel.SurvivalTab.LIGHT_SUITE, "Torch", Icons.Filled.FlashlightOn),
                Triple(com.example.viewmodel.SurvivalTab.OPTICAL_MORSE, "Morse", Icons.Filled.WifiTethering),
                Triple(com.example.viewmodel.SurvivalTab.TOOLS, "Tools", Icons.Filled.Build),
                Triple(com.example.viewmodel.SurvivalTab.TACTICAL_SENSORS, "Sensors", Icons.Filled.Explore),
                Triple(com.example.viewmodel.SurvivalTab.RESCUE_MAP, "Rescue", Icons.Filled.Map),
                Triple(
                    com.example.viewmodel.SurvivalTab.FIRST_AID,
                    if (compactItemLabels) "Medic" else "First Aid",
                    Icons.Filled.MedicalServices
                )
            )

            // Besides exact matches, SATELLITE_SOS highlights the Rescue item, and BATTERY_HUB or
            // ACOUSTIC_SIREN highlight the Torch item.
            navItems.forEach { (itemTab, itemLabel, itemIcon) ->
                // Sub-screens keep their parent item highlighted
                val isSelected = currentTab == itemTab || (itemTab == com.example.viewmodel.SurvivalTab.RESCUE_MAP && currentTab == com.example.viewmodel.SurvivalTab.SATELLITE_SOS) || (itemTab == com.example.viewmodel.SurvivalTab.LIGHT_SUITE && (currentTab == com.example.viewmodel.SurvivalTab.BATTERY_HUB || currentTab == com.example.viewmodel.SurvivalTab.ACOUSTIC_SIREN))
                // The test tag comes from the lowercased enum name, so RESCUE_MAP gives
                // "nav_rescue_map". The label text doubles as the icon's content description, and
                // a bold label also marks the selected item.
                NavigationBarItem(
                    modifier = Modifier.testTag("nav_${itemTab.name.lowercase()}"),
                    selected = isSelected,
                    onClick = { onTabSelected(itemTab) },
                    icon = { 
                        Icon(
                            imageVector = itemIcon,
                            contentDescription = itemLabel,
                            modifier = Modifier.size(if (compactItemLabels) 20.dp else 22.dp)
                        )
                    },
                    alwaysShowLabel = true,
                    label = { 
                        Text(
                            text = itemLabel, 
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = if (compactItemLabels) 10.sp else 11.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        ) 
                    },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                        indicatorColor = MaterialTheme.colorScheme.primary,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
            }
        }
    }
}
