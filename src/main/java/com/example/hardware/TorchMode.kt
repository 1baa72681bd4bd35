/*
 * Lists the torch output modes, including strobe, SOS and Morse transmission.
 */
package com.example.hardware

enum class TorchMode {
    OFF,
    CONSTANT,
    STROBE,
    SOS,
    MORSE_TRANSMIT
}
