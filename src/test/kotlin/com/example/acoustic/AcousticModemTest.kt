/*
 * Checks the acoustic modem end to end. Samples made by AcousticTransmitter or AcousticCodec go
 * through a ShadowAudioRecord source into an AcousticReceiver, and the test reads the receiver's
 * liveResult and receivedMessages flows. receive() polls both because decoding runs apart from the
 * test thread. JUnit builds a new instance for each test, so each test gets a fresh receiver,
 * released after it.
 */
package com.example.acoustic

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.hardware.HapticManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AcousticModemTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val receiver = AcousticReceiver(app, HapticManager(app))

    @After
    fun tearDown() = receiver.release()

    /** Plays [samples] into the microphone, then silence, until a message completes. */
    private fun receive(samples: ShortArray): LiveAcousticResult {
        var pos = 0
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // pos is shared by every read. Past the end of samples, each read returns zeros
                // after a 5 ms sleep, so the receiver hears trailing silence without a busy loop.
                if (pos >= samples.size) Thread.sleep(5)
                for (i in 0 until size) buffer[offset + i] = samples.getOrElse(pos++) { 0 }
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        receiver.startListening()
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s; if nothing has completed by then, the !! below throws.
        while (receiver.liveResult.value?.isComplete != true && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val result = receiver.liveResult.value!!
        // The list is updated just after the live result.
        val kept = result.checksumValid || result.mode == AcousticModulationMode.ACOUSTIC_MORSE
        while (kept && receiver.receivedMessages.value.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(5)
        return result
    }

    @Test
    fun fskWavFileDecodesToSameTextWithValidChecksum() {
        val wav = AcousticTransmitter(app).generateWavFile("SOS camp 7, 2 hurt")!!.readBytes()
        // These are fields of the standard 44-byte little-endian WAV header: sample rate at 24,
        // bits per sample at 34 and data length at 40.
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals("WAVE", String(wav, 8, 4))
        assertEquals(1, header.getShort(20).toInt()) // PCM
        assertEquals(1, header.getShort(22).toInt()) // mono
        assertEquals(16000, header.getInt(24))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals(wav.size - 44, header.getInt(40))
        // 16-bit samples start right after the header, two bytes each.
        val samples = ShortArray((wav.size - 44) / 2) { header.getShort(44 + it * 2) }

        val result = receive(samples)
        // Both 18s equal the length of the 18-character text that was sent.
        assertEquals(LiveAcousticResult("SOS camp 7, 2 hurt", true, AcousticModulationMode.TACTICAL_FSK, 18, 18, true), result)
        val message = receiver.receivedMessages.value.single()
        assertEquals("SOS camp 7, 2 hurt" to AcousticModulationMode.TACTICAL_FSK, message.text to message.mode)
        assertTrue(message.signalStrength > 0.3f)
    }

    @Test
    fun morseToneDecodesAfterSilence() {
        val result = receive(AcousticCodec.encodeTextToPcm("SOS 42", AcousticModulationMode.ACOUSTIC_MORSE, 16000))
        assertEquals("SOS 42" to AcousticModulationMode.ACOUSTIC_MORSE, result.text to result.mode)
        assertEquals(listOf("SOS 42"), receiver.receivedMessages.value.map { it.text })
    }

    @Test
    fun corruptedFskFrameFailsChecksumAndIsNotKept() {
        val frame = AcousticCodec.frame("HELP")
        // Adding one to byte 3 turns the E of HELP into F, as the expected HFLP shows, so the
        // received text no longer matches its checksum.
        frame[3] = (frame[3] + 1).toByte()
        val result = receive(AcousticCodec.modulateFsk(frame, 16000))
        assertEquals("HFLP", result.text)
        assertFalse(result.checksumValid)
        assertTrue(receiver.receivedMessages.value.isEmpty())
    }

    @Test
    fun restartedTransmissionKeepsItsStateAndStoppedOneCompletes() {
        val transmitter = AcousticTransmitter(app)
        var firstDone = false
        // Starting a second code while the first one plays must still fire the first one's
        // completion callback and leave the second running.
        transmitter.transmitSoundCode("FIRST") { firstDone = true }
        transmitter.transmitSoundCode("SECOND CODE")
        val deadline = System.currentTimeMillis() + 5_000
        // Idling the main looper runs work posted to the main thread while the test waits.
        while (!firstDone && System.currentTimeMillis() < deadline) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(firstDone)
        assertTrue(transmitter.isTransmitting.value)
        transmitter.release()
    }
}
