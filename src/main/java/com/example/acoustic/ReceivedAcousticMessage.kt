/*
 * Holds one received acoustic text message, given a random id and the creation time unless
 * supplied.
 */
package com.example.acoustic

import java.util.UUID

data class ReceivedAcousticMessage(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val text: String,
    val mode: AcousticModulationMode,
    val signalStrength: Float
)
