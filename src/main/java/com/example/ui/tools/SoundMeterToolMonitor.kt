/*
 * Reads the microphone as 16-bit mono PCM at 44100 Hz. Each buffer becomes one decibel figure,
 * clamped to 15–120, which is written into caller-owned Compose state on the main thread. The loop
 * runs until the coroutine is cancelled or isMonitoring turns false, with about 50 ms between
 * reads. The finally block stops and releases the recorder on every exit path. minDb and maxDb
 * change only when a reading beats them, so callers seed their starting values.
 */
package com.example.ui.tools

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.log10
import kotlin.math.sqrt

internal suspend fun CoroutineScope.monitorSoundLevel(
    isMonitoring: MutableState<Boolean>,
    waveformHistory: SnapshotStateList<Float>,
    currentDb: MutableFloatState,
    minDb: MutableFloatState,
    maxDb: MutableFloatState,
    avgDbSum: MutableDoubleState,
    sampleCount: MutableLongState
) {
    var audioRecord: AudioRecord? = null
    try {
        val sampleRate = 44100
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        // getMinBufferSize returns a byte count, or a negative code on error; the 2048 floor also
        // covers that error case. The same number sets the length of the short buffer below.
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat).coerceAtLeast(2048)

        @Suppress("MissingPermission")
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize)

        // Returning here still runs the finally block, so the recorder is released.
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            return
        }

        audioRecord.startRecording()
        val buffer = ShortArray(bufferSize)
        while (isActive && isMonitoring.value) {
            val readCount = audioRecord.read(buffer, 0, buffer.size)
            if (readCount > 0) {
                var squareSum = 0.0
                for (i in 0 until readCount) {
                    val sample = buffer[i]
                    squareSum += (sample * sample).toDouble()
                }
                // Worked example: every sample at ±1000 gives rms 1000, then 20·3 − 10 = 50 dB.
                val rms = sqrt(squareSum / readCount)
                // Silence gives rms 0, so this guard keeps log10 from returning negative infinity.
                val computedDb = if (rms > 1) {
                    val db = 20 * log10(rms) - 10.0
                    db.toFloat().coerceIn(15f, 120f)
                } else {
                    15f
                }

                // Push updates to state
                withContext(Dispatchers.Main) {
                    currentDb.floatValue = computedDb
                    if (computedDb < minDb.floatValue) {
                        minDb.floatValue = computedDb
                    }
                    if (computedDb > maxDb.floatValue) {
                        maxDb.floatValue = computedDb
                    }
                    avgDbSum.doubleValue = avgDbSum.doubleValue + computedDb
                    sampleCount.longValue = sampleCount.longValue + 1
                    waveformHistory.add(computedDb)
                    // Keeps only the latest 50 readings by dropping the oldest first.
                    if (waveformHistory.size > 50) {
                        waveformHistory.removeAt(0)
                    }
                }
            }
            // The delay is also a cancellation point, which ends the loop quickly.
            delay(50)
        }
    } catch (e: Exception) {
        // Recording errors end the monitoring quietly
    } finally {
        // stop() throws on a recorder that never initialised; it is released all the same.
        try {
            audioRecord?.stop()
        } catch (e: Exception) {}
        audioRecord?.release()
    }
}
