package com.example.morse

/**
 * Receiver snapshot with read-only fields, all defaulted, so MorseReceiverState() gives the
 * starting state and updates produce new instances through copy().
 */
data class MorseReceiverState(
    val currentLuminance: Int = 0, // brightness intensity
    val threshold: Int = 110, // default preset threshold
    val isLightDetected: Boolean = false,
    val currentLetterBuffer: String = "",
    val decodedText: String = "", // accumulated final text
    val signalHistory: List<Int> = emptyList(), // brightness samples
    val targetWpm: Int = 12,
    val wpmEstimate: Int = 12, // estimated WPM
    val isAutoThreshold: Boolean = true,
    val ambientNoiseFloor: Int = 30, // noise offset baseline
    val peakLightLevel: Int = 180, // peak brightness baseline
    val lastPulseDurationMs: Long = 0L, // most recently recorded pulse duration
    val lastDecodedChar: Char? = null // last decoded character
)
