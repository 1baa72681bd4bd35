package com.example.acoustic

import com.example.morse.MorseCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * AcousticCodec — turns text into Sound Code PCM and back.
 *
 * TACTICAL_FSK: a 300 ms mark lead-in, then each byte as a UART character at 100 baud (start bit 0,
 * 8 data bits LSB first, stop bit 1), with 1200 Hz = 1 (mark) and 1800 Hz = 0 (space). The frame
 * is sync 0x7E, payload length, UTF-8 payload (at most 255 bytes) and a checksum (length plus
 * payload bytes, mod 256).
 * ACOUSTIC_MORSE: a 900 Hz tone keyed with MorseCodec timing at a 60 ms unit (20 WPM).
 */
object AcousticCodec {
    private const val MARK_HZ = 1200.0
    private const val SPACE_HZ = 1800.0
    private const val MORSE_HZ = 900.0
    private const val BAUD = 100
    private const val SYNC = 0x7E
    private const val MORSE_UNIT_MS = 60
    private const val AMPLITUDE = 0.6 * Short.MAX_VALUE
    // Quietest RMS level taken as a tone, so room noise decodes nothing.
    private const val MIN_LEVEL = 100.0

    fun encodeTextToPcm(text: String, mode: AcousticModulationMode, sampleRate: Int): ShortArray {
        if (text.isBlank()) return ShortArray(0)
        return when (mode) {
            AcousticModulationMode.TACTICAL_FSK -> modulateFsk(frame(text), sampleRate)
            AcousticModulationMode.ACOUSTIC_MORSE -> modulateMorse(text, sampleRate)
        }
    }

    /** Sync, length, payload and checksum bytes of one FSK frame. */
    internal fun frame(text: String): ByteArray {
        val payload = text.toByteArray(Charsets.UTF_8).let { it.copyOf(minOf(255, it.size)) }
        return byteArrayOf(SYNC.toByte(), payload.size.toByte()) + payload + checksum(payload.size, payload).toByte()
    }

    private fun checksum(length: Int, payload: ByteArray) = (length + payload.sumOf { it.toInt() and 0xFF }) and 0xFF

    /** Continuous-phase FSK of [bytes] as UART characters after the lead-in, faded in and out over 10 ms. */
    internal fun modulateFsk(bytes: ByteArray, sampleRate: Int): ShortArray {
        val bitSamples = sampleRate / BAUD
        val bits = MutableList(30) { true }
        for (b in bytes) {
            bits += false
            for (i in 0..7) bits += (b.toInt() shr i and 1) == 1
            bits += true
        }
        bits += List(5) { true }
        val out = ShortArray(bits.size * bitSamples)
        val ramp = sampleRate / 100.0
        var phase = 0.0
        for (n in out.indices) {
            phase += 2 * PI * (if (bits[n / bitSamples]) MARK_HZ else SPACE_HZ) / sampleRate
            out[n] = (sin(phase) * AMPLITUDE * minOf(1.0, n / ramp, (out.size - 1 - n) / ramp)).toInt().toShort()
        }
        return out
    }

    private fun modulateMorse(text: String, sampleRate: Int): ShortArray {
        val unit = sampleRate * MORSE_UNIT_MS / 1000
        val steps = MorseCodec.buildTransmissionSequence(text)
        val out = ShortArray(steps.sumOf { it.step.durationUnits } * unit)
        val ramp = sampleRate / 200.0
        var pos = 0
        for (s in steps) {
            val len = s.step.durationUnits * unit
            if (s.step.isLightOn) for (i in 0 until len) {
                val gain = minOf(1.0, i / ramp, (len - 1 - i) / ramp)
                out[pos + i] = (sin(2 * PI * MORSE_HZ * i / sampleRate) * AMPLITUDE * gain).toInt().toShort()
            }
            pos += len
        }
        return out
    }

    /** 44-byte RIFF header (PCM, mono, 16-bit little-endian) followed by the samples. */
    fun writePcmToWav(samples: ShortArray, file: File, sampleRate: Int) {
        val dataBytes = samples.size * 2
        val buffer = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(dataBytes)
        samples.forEach { buffer.putShort(it) }
        file.writeBytes(buffer.array())
    }

    /**
     * Streaming demodulator for both modes, fed with microphone samples. FSK: mark and space
     * correlations over the last 5 ms drive a UART receiver; Morse: 10 ms Goertzel blocks at 900 Hz
     * time the tones and gaps. Every change of the message being received goes to [onResult].
     */
    class Decoder(sampleRate: Int, private val onResult: (LiveAcousticResult) -> Unit) {
        private val bitSamples = sampleRate / BAUD
        private val window = sampleRate / 200
        private val history = DoubleArray(window)
        private var historyPos = 0
        private val markCos = DoubleArray(window) { cos(2 * PI * MARK_HZ * it / sampleRate) }
        private val markSin = DoubleArray(window) { sin(2 * PI * MARK_HZ * it / sampleRate) }
        private val spaceCos = DoubleArray(window) { cos(2 * PI * SPACE_HZ * it / sampleRate) }
        private val spaceSin = DoubleArray(window) { sin(2 * PI * SPACE_HZ * it / sampleRate) }

        // UART: -1 idle, 0 start bit, 1..8 data bits, 9 stop bit.
        private var uartBit = -1
        private var countdown = 0
        private var shift = 0
        private var lastMark = false

        // Frame: payload is null while waiting for sync; expectedLength is -1 until the length byte.
        private var payload: ByteArrayOutputStream? = null
        private var expectedLength = -1
        private var samplesSinceByte = 0

        private val block = sampleRate / 100
        private val unitBlocks = MORSE_UNIT_MS / 10
        private val coeff = 2 * cos(2 * PI * MORSE_HZ / sampleRate)
        private var s1 = 0.0
        private var s2 = 0.0
        private var blockPower = 0.0
        private var blockCount = 0
        private var toneOn = false
        private var run = 0
        private val pattern = StringBuilder()
        private val morseText = StringBuilder()

        fun feed(samples: ShortArray, count: Int) {
            for (i in 0 until count) {
                fskSample(samples[i].toDouble())
                morseSample(samples[i].toDouble())
            }
        }

        private fun fskSample(v: Double) {
            history[historyPos] = v
            historyPos = (historyPos + 1) % window
            var mi = 0.0; var mq = 0.0; var si = 0.0; var sq = 0.0; var power = 0.0
            for (k in 0 until window) {
                val x = history[(historyPos + k) % window]
                mi += x * markCos[k]; mq += x * markSin[k]; si += x * spaceCos[k]; sq += x * spaceSin[k]
                power += x * x
            }
            val mark = mi * mi + mq * mq
            val space = si * si + sq * sq
            // A clean tone gives (mark + space) = window * power / 2.
            uart(power > MIN_LEVEL * MIN_LEVEL * window && mark + space > 0.2 * window * power, mark > space)
            if (payload != null && ++samplesSinceByte > 30 * bitSamples) endFrame(false)
        }

        private fun uart(tone: Boolean, mark: Boolean) {
            if (uartBit < 0) {
                if (tone && !mark && lastMark) {
                    uartBit = 0; countdown = bitSamples / 2; shift = 0
                }
                lastMark = tone && mark
                return
            }
            if (--countdown > 0) return
            countdown = bitSamples
            when (uartBit) {
                0 -> if (!tone || mark) { uartBit = -1; return }
                9 -> {
                    uartBit = -1
                    lastMark = tone && mark
                    if (lastMark) onByte(shift)
                    return
                }
                else -> if (mark) shift = shift or (1 shl (uartBit - 1))
            }
            uartBit++
        }

        private fun onByte(b: Int) {
            val body = payload
            samplesSinceByte = 0
            when {
                body == null -> if (b == SYNC) { payload = ByteArrayOutputStream(); expectedLength = -1 }
                expectedLength < 0 -> { expectedLength = b; publishFsk(false, false) }
                body.size() < expectedLength -> { body.write(b); publishFsk(false, false) }
                else -> endFrame(b == checksum(expectedLength, body.toByteArray()))
            }
        }

        /** Ends the frame on its checksum byte, or invalid when the signal stops mid-frame. */
        private fun endFrame(valid: Boolean) {
            publishFsk(true, valid)
            payload = null
        }

        private fun publishFsk(complete: Boolean, valid: Boolean) {
            val body = payload ?: return
            onResult(LiveAcousticResult(body.toString("UTF-8"), complete, AcousticModulationMode.TACTICAL_FSK, expectedLength, body.size(), valid))
        }

        private fun morseSample(v: Double) {
            val s0 = v + coeff * s1 - s2
            s2 = s1; s1 = s0
            blockPower += v * v
            if (++blockCount < block) return
            val energy = s1 * s1 + s2 * s2 - coeff * s1 * s2
            val on = blockPower > MIN_LEVEL * MIN_LEVEL * block && energy > 0.2 * block * blockPower
            s1 = 0.0; s2 = 0.0; blockPower = 0.0; blockCount = 0
            if (on != toneOn) {
                if (toneOn) pattern.append(if (run < 2 * unitBlocks) '.' else '-')
                toneOn = on
                run = 0
            }
            run++
            if (toneOn) return
            // Gaps: 2 units end a letter, 5 a word, 10 the message.
            when (run) {
                2 * unitBlocks -> if (pattern.isNotEmpty()) {
                    MorseCodec.decodeLetter(pattern.toString())?.let { morseText.append(it) }
                    pattern.clear()
                    publishMorse(false)
                }
                5 * unitBlocks -> if (morseText.isNotEmpty()) morseText.append(' ')
                10 * unitBlocks -> if (morseText.isNotBlank()) {
                    publishMorse(true)
                    morseText.clear()
                }
            }
        }

        private fun publishMorse(complete: Boolean) {
            val text = morseText.trim().toString()
            onResult(LiveAcousticResult(text, complete, AcousticModulationMode.ACOUSTIC_MORSE, receivedCount = text.length))
        }
    }
}
