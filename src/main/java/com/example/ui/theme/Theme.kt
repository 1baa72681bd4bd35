/*
 * Defines two dark Material 3 colour schemes and a theme wrapper that picks one of them. The
 * tactical scheme maps the amber, red and green palette to the primary, secondary and tertiary
 * roles over near-black surfaces. The night-vision scheme sets its roles to reds and an orange
 * accent over black. Both are built with darkColorScheme, so any role left unset, such as the
 * night scheme's tertiary container, keeps that function's dark default. Only the night scheme is
 * public.
 */
package com.example.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Main tactical colour scheme ───────────────────────────────────────────────

private val TacticalColorScheme = darkColorScheme(
    primary = SurvivalAmber,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF78350F),
    onPrimaryContainer = SurvivalAmberBright,

    secondary = EmergencyDistressRed,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF7F1D1D),
    onSecondaryContainer = Color(0xFFFECACA),

    tertiary = FieldMedicGreen,
    onTertiary = Color.Black,
    tertiaryContainer = Color(0xFF064E3B),
    onTertiaryContainer = Color(0xFFA7F3D0),

    background = TacticalObsidian,
    onBackground = Color(0xFFE2E8F0),

    surface = TacticalSurface,
    onSurface = Color(0xFFF1F5F9),
    surfaceVariant = TacticalSurfaceVariant,
    onSurfaceVariant = Color(0xFF94A3B8),

    error = EmergencyDistressCrimson,
    onError = Color.White,
    outline = TacticalBorder,
)

// ── Night-Vision scheme ───────────────────────────────────────────────────────

val NightVisionColorScheme: ColorScheme = darkColorScheme(
    primary = NightVisionRed,
    onPrimary = Color.Black,
    primaryContainer = NightVisionDimRed,
    onPrimaryContainer = Color(0xFFFF8888),

    secondary = NightVisionAccent,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF450A0A),
    onSecondaryContainer = NightVisionRed,

    tertiary = NightVisionDimRed,
    onTertiary = Color.White,

    background = NightVisionBlack,
    onBackground = NightVisionRed,

    surface = NightVisionDarkRed,
    onSurface = Color(0xFFFF4D4D),
    surfaceVariant = NightVisionSurface,
    onSurfaceVariant = Color(0xFFCC3333),

    error = NightVisionRed,
    onError = Color.Black,
    outline = Color(0xFF7F1D1D),
)

// ── Entry points ─────────────────────────────────────────────────────────────

@Composable
fun SurvivalFlashTheme(
    nightVisionMode: Boolean = false,
    content: @Composable () -> Unit
) {
    // Both schemes are built once at file level, so toggling nightVisionMode only changes which
    // one MaterialTheme passes down to content; false, the default, gives the tactical scheme.
    MaterialTheme(
        colorScheme = if (nightVisionMode) NightVisionColorScheme else TacticalColorScheme,
        typography = Typography,
        content = content
    )
}
