/*
 * The two tabs of the light modem: transmitter and receiver.
 */
package com.example.ui.screens

enum class LightModemTab { TRANSMITTER, RECEIVER }
