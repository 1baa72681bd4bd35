/*
 * The two tabs of the sound modem: transmitter and receiver.
 */
package com.example.ui.screens

enum class SoundModemTab { TRANSMITTER, RECEIVER }
