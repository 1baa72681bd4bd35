package com.example

import androidx.compose.runtime.State
import com.example.location.GpsCoordinateState
import com.example.viewmodel.SurvivalTab

// Asks the user to turn on GPS when a location-dependent tab is shown while GPS is off.
fun checkGpsForTab(activity: MainActivity, currentTab: State<SurvivalTab>, gpsState: State<GpsCoordinateState>) {
    // Only these three tabs need a position, so other tabs never prompt.
    val isGpsRequired = currentTab.value == SurvivalTab.RESCUE_MAP || currentTab.value == SurvivalTab.SATELLITE_SOS || currentTab.value == SurvivalTab.TACTICAL_SENSORS
    // This prompts on every call while GPS stays off.
    if (isGpsRequired && !gpsState.value.isGpsEnabled) {
        activity.viewModel.locationManager.checkAndPromptGps(activity)
    }
}
