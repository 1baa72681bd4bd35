package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ── Core Tactical Surface Palette ─────────────────────────────────────────────
val TacticalObsidian = Color(0xFF090D14)
/**
 * Surfaces step lighter from obsidian to surface, variant, then border.
 */
val TacticalSurface = Color(0xFF111827)
val TacticalSurfaceVariant = Color(0xFF1E293B)
val TacticalBorder = Color(0xFF334155)

// ── Primary – Survival Amber / Signal Gold ────────────────────────────────────
val SurvivalAmber = Color(0xFFF59E0B)
val SurvivalAmberBright = Color(0xFFFBBF24)

// ── Secondary – Emergency Crimson / Signal Red ────────────────────────────────
val EmergencyDistressRed = Color(0xFFEF4444)
val EmergencyDistressCrimson = Color(0xFFDC2626)

// ── Tertiary – Medical Triage Green ──────────────────────────────────────────
val FieldMedicGreen = Color(0xFF10B981)

// ── Accent – Tactical Cyan ───────────────────────────────────────────────────
val TacticalCyan = Color(0xFF06B6D4)

// ── Night-Vision Mode Palette ────────────────────────────────────────────────
val NightVisionBlack = Color(0xFF000000)
/**
 * The night-vision palette uses only black, red and orange hues.
 */
val NightVisionDarkRed = Color(0xFF1A0505)
val NightVisionSurface = Color(0xFF260A0A)
/**
 * NightVisionRed serves as primary, onBackground and error in the night scheme.
 */
val NightVisionRed = Color(0xFFFF2A2A)
val NightVisionDimRed = Color(0xFFB91C1C)
val NightVisionAccent = Color(0xFFEA580C)
