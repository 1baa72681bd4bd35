package com.example.acoustic

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import com.example.hardware.HapticManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.sqrt

/**
 * AcousticReceiver — Listens on the microphone (RECORD_AUDIO) and decodes Sound Codes of both
 * modes at once. The message being received is published as it arrives; completed messages
 * (FSK ones only with a valid checksum) are kept newest first.
 */
class AcousticReceiver(private val context: Context, private val haptics: HapticManager) {
    private val sampleRate = 16000
    private var listenJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    private val _liveResult = MutableStateFlow<LiveAcousticResult?>(null)
    val liveResult: StateFlow<LiveAcousticResult?> = _liveResult.asStateFlow()

    private val _receivedMessages = MutableStateFlow<List<ReceivedAcousticMessage>>(emptyList())
    val receivedMessages: StateFlow<List<ReceivedAcousticMessage>> = _receivedMessages.asStateFlow()

    // Loudest block level (0..1 of full scale) since the last completed message.
    private var peakLevel = 0f

    fun startListening() {
        stopListening()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        _isListening.value = true
        listenJob = scope.launch {
            var record: AudioRecord? = null
            try {
                val minBufferSize = AudioRecord.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                record = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize.coerceAtLeast(4096)
                )
                record.startRecording()
                val decoder = AcousticCodec.Decoder(sampleRate, ::onResult)
                val buffer = ShortArray(1024)
                while (isActive) {
                    val count = record.read(buffer, 0, buffer.size)
                    if (count < 0) break
                    var sum = 0.0
                    for (i in 0 until count) sum += buffer[i].toDouble() * buffer[i]
                    if (count > 0) peakLevel = maxOf(peakLevel, (sqrt(sum / count) / Short.MAX_VALUE).toFloat())
                    decoder.feed(buffer, count)
                }
            } catch (e: Exception) {
                // No microphone or permission: listening ends
            } finally {
                record?.release()
            }
            // Only a failed microphone ends the loop while active; stopListening resets the flag itself.
            if (isActive) _isListening.value = false
        }
    }

    fun stopListening() {
        _isListening.value = false
        listenJob?.cancel()
        listenJob = null
    }

    private fun onResult(result: LiveAcousticResult) {
        _liveResult.value = result
        if (!result.isComplete || (result.mode == AcousticModulationMode.TACTICAL_FSK && !result.checksumValid)) return
        val message = ReceivedAcousticMessage(text = result.text, mode = result.mode, signalStrength = peakLevel)
        _receivedMessages.update { listOf(message) + it }
        peakLevel = 0f
        haptics.pulseMorse(true)
    }

    fun clearMessages() {
        _receivedMessages.value = emptyList()
        _liveResult.value = null
    }

    fun release() {
        stopListening()
        scope.cancel()
    }
}
