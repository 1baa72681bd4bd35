/*
 * Holds the state of a Morse light transmission: current letter and code, character position,
 * progress, light state and repeat iteration.
 */
package com.example.hardware

data class MorseTransmissionStatus(
    val isTransmitting: Boolean = false,
    val currentLetter: Char = ' ',
    val currentMorseCode: String = "",
    val charIndex: Int = 0,
    val totalChars: Int = 0,
    val progress: Float = 0f,
    val isLightEmitting: Boolean = false,
    val repeatCount: Int = 1,
    val currentIteration: Int = 1
)
