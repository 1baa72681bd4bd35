package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.SoapHandoverItem(
    items: List<String>,
    index: Int,
    selectedPreset: MutableState<String>,
) {
    // Throws if index is outside items.
    val preset = items[index]
    // The click handler is cached per preset
    val onClick = remember(preset) { { selectedPreset.value = preset } }
    FilterChip(
        selected = selectedPreset.value == preset,
        onClick = onClick,
        label = { Text(preset) },
    )
}

/**
 * The evacuation priorities a SOAP handover can request, matching the START priorities; the first
 * is PatientSoapReport's default.
 */
internal val SoapEvacuationPresets = listOf(
    "URGENT MEDEVAC (Priority 1 Red)",
    "PRIORITY EVAC (Priority 2 Yellow)",
    "ROUTINE EVAC (Priority 3 Green)",
)
