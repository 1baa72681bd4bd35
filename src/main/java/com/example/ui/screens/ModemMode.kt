/*
 * Selects between the two modem modes: light and sound.
 */
package com.example.ui.screens

enum class ModemMode { LIGHT_MODEM, SOUND_MODEM }
