/*
 * Carries one decoded text snapshot with its mode, completion, received count and checksum flag.
 */
package com.example.acoustic

data class LiveAcousticResult(
    val text: String,
    val isComplete: Boolean,
    val mode: AcousticModulationMode,
    val expectedLength: Int = -1,
    val receivedCount: Int = 0,
    val checksumValid: Boolean = false
)
