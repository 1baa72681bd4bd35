/*
 * Lists the two acoustic signalling modes, each with a display title and description.
 */
package com.example.acoustic

enum class AcousticModulationMode(val title: String, val description: String) {
    TACTICAL_FSK("Dual-Tone FSK Modem", "High-speed frequency shift keying (1200Hz / 1800Hz)"),
    ACOUSTIC_MORSE("Acoustic Pulse Code", "Audible 900Hz emergency tone code")
}
