/*
 * Siren sound patterns to choose from, with OFF meaning silence.
 */
package com.example.hardware

enum class SirenMode {
    OFF,
    AIR_RAID_WAIL,
    ALPINE_WHISTLE,
    HIGH_PITCH_DETERRENT,
    MORSE_SOS_TONE
}
