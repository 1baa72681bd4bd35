package com.example.hardware

/**
 * Heart-rate scan snapshot; the defaults are the blank state before a scan starts.
 */
data class HeartRateState(
    val bpm: Int = 0,
    val averageBpm: Int = 0,
    val minBpm: Int = 0,
    val maxBpm: Int = 0,
    val hrvMs: Int = 0, // RMSSD of recent beat intervals
    val signalQuality: Int = 0, // 0..99
    val zone: ExertionZone = ExertionZone.RESTING,
    val isFingerDetected: Boolean = false,
    val isPulseDetected: Boolean = false,
    val pulseCount: Int = 0,
    val rawSignal: List<Float> = emptyList(), // waveform points in -1..1
    val scanProgress: Float = 0f,
    val isScanComplete: Boolean = false,
    val scanElapsedSeconds: Int = 0,
    val isSimulationMode: Boolean = false
)
