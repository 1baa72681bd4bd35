/*
 * Lists the survival tool tabs, each with the short title shown for it.
 */
package com.example.viewmodel

enum class SurvivalTab(val title: String) {
    LIGHT_SUITE("Flashlight"),
    OPTICAL_MORSE("Morse"),
    TOOLS("Tools"),
    TACTICAL_SENSORS("Sensors"),
    RESCUE_MAP("Topo GPS"),
    SATELLITE_SOS("Satellite"),
    FIRST_AID("First Aid"),
    ACOUSTIC_SIREN("Siren"),
    BATTERY_HUB("Power")
}
