package com.example.hardware

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays the distress tones of [SirenMode] through a streaming AudioTrack until stopped: a
 * 500-1500 Hz wail, three 1600 Hz whistle blasts, a 2800 Hz deterrent and an 850 Hz Morse SOS
 * keyed with the torch SOS timing, so the synced flash stays in step.
 */
class AcousticDistressSynthesizer {
    private val sampleRate = 44100
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var playbackJob: Job? = null

    private val _sirenMode = MutableStateFlow(SirenMode.OFF)
    val sirenMode: StateFlow<SirenMode> = _sirenMode.asStateFlow()

    // Torch SOS timing in ms (FlashlightController.startSosDistress): on, off, on, off, ...
    private val sosPattern = longArrayOf(
        180, 180, 180, 180, 180, 720,
        540, 180, 540, 180, 540, 720,
        180, 180, 180, 180, 180, 2680
    )
    private val sosCycleMs = sosPattern.sum()

    fun startSiren(mode: SirenMode) {
        stop()
        if (mode == SirenMode.OFF) return
        _sirenMode.value = mode
        playbackJob = scope.launch {
            // Each job owns its track, so a cancelled job's clean-up never touches the next one.
            var track: AudioTrack? = null
            try {
                val minBufferSize = AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(minBufferSize.coerceAtLeast(sampleRate / 4) * 2)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                track.play()

                // 2048 16-bit samples per chunk, about 46 ms.
                val chunk = ByteBuffer.allocate(4096).order(ByteOrder.nativeOrder())
                var sampleIndex = 0L
                var phase = 0.0
                var gain = 0.0
                while (isActive) {
                    chunk.clear()
                    while (chunk.hasRemaining()) {
                        val tMs = sampleIndex * 1000.0 / sampleRate
                        val freq = toneAt(mode, tMs)
                        // Short attack/decay so keyed tones do not click.
                        gain += ((if (freq > 0.0) 1.0 else 0.0) - gain) * 0.01
                        if (freq > 0.0) phase = (phase + 2.0 * PI * freq / sampleRate) % (2.0 * PI)
                        chunk.putShort((sin(phase) * gain * 0.9 * Short.MAX_VALUE).toInt().toShort())
                        sampleIndex++
                    }
                    chunk.flip()
                    // Blocking write paces the loop at the playback rate.
                    track.write(chunk, chunk.remaining(), AudioTrack.WRITE_BLOCKING)
                }
            } catch (e: Exception) {
                Log.e("AcousticDistressSynth", "Siren playback error", e)
            } finally {
                try {
                    track?.stop()
                } catch (_: Exception) {
                }
                track?.release()
            }
        }
    }

    /** Frequency in Hz at [tMs] into the pattern, or 0 for silence. */
    private fun toneAt(mode: SirenMode, tMs: Double): Double = when (mode) {
        // Rises from 500 to 1500 Hz and back every 4 s.
        SirenMode.AIR_RAID_WAIL -> 1000.0 - 500.0 * cos(2.0 * PI * tMs / 4000.0)
        // Three 400 ms blasts 200 ms apart, then 1.8 s of silence.
        SirenMode.ALPINE_WHISTLE -> {
            val c = tMs % 3600.0
            if (c < 1800.0 && c % 600.0 < 400.0) 1600.0 else 0.0
        }
        SirenMode.HIGH_PITCH_DETERRENT -> 2800.0
        SirenMode.MORSE_SOS_TONE -> {
            var c = tMs % sosCycleMs
            var on = true
            for (d in sosPattern) {
                if (c < d) break
                c -= d
                on = !on
            }
            if (on) 850.0 else 0.0
        }
        SirenMode.OFF -> 0.0
    }

    fun stop() {
        playbackJob?.cancel()
        playbackJob = null
        _sirenMode.value = SirenMode.OFF
    }

    fun release() {
        stop()
        scope.cancel()
    }
}
