/*
 * Exercises the Morse stack at three points: MorseCodec's step timing and letter lookup,
 * FlashlightController driving a shadowed torch, and MorseOpticalAnalyzer decoding synthetic
 * camera frames. The torch test polls shared flows from the test thread while transmission runs
 * elsewhere. The receiver test plays a timed light schedule into frames taken every 10 ms.
 */
package com.example.morse

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import com.example.hardware.FlashlightController
import com.example.hardware.MorseTransmissionStatus
import com.example.hardware.TorchMode
import com.example.hardware.fakeFrame
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class MorseTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun codecFollowsStandardTimingAndDecodesPatterns() {
        // Outer spaces make no steps. A (.-) gives 1,1,3, the letter gap 3, N (-.) gives 3,1,1,
        // the word gap 7, and E gives 1. charIndex counts into "AN E", so E is 3.
        val seq = MorseCodec.buildTransmissionSequence(" AN E ")
        assertEquals(listOf(1, 1, 3, 3, 3, 1, 1, 7, 1), seq.map { it.step.durationUnits })
        assertEquals(listOf(true, false, true, false, true, false, true, false, true), seq.map { it.step.isLightOn })
        assertEquals(listOf(0, 0, 1, 1, 3), seq.filter { it.step.isLightOn }.map { it.charIndex })
        assertEquals('S', MorseCodec.decodeLetter("..."))
        // Seven dots match no letter, so the lookup returns null instead of throwing.
        assertNull(MorseCodec.decodeLetter("......."))
    }

    @Test
    fun torchFlashesSosThenYieldsToTheNextMode() {
        val cameras = app.getSystemService(CameraManager::class.java)
        // Registers one rear camera "0" with a flash, so the controller has a torch to switch.
        // getTorchMode("0") below reads the same camera.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", chars)
        val torch = FlashlightController(app)

        // StringBuffer and a synchronized set accept writes from whichever thread runs the
        // callback and the polling.
        val lights = StringBuffer()
        val statuses = Collections.synchronizedSet(mutableSetOf<MorseTransmissionStatus>())
        // Each callback records whether the torch is lit at that moment, as '.' or '-' by symbol
        // type, or as '_' when dark.
        torch.transmitMorseCode("SOS", 30, 1) { _, isDash, _ ->
            lights.append(if (!shadowOf(cameras).getTorchMode("0")) '_' else if (isDash) '-' else '.')
        }
        val deadline = System.currentTimeMillis() + 5000
        // Status is sampled every 5 ms until the torch is OFF, with a 5 s deadline so a stuck
        // transmission fails instead of hanging.
        while (torch.torchMode.value != TorchMode.OFF && System.currentTimeMillis() < deadline) {
            statuses += torch.morseStatus.value
            Thread.sleep(5)
        }
        // Every flash is followed by a dark reading, including the last one, so the torch goes off
        // between symbols and stays off at the end.
        assertEquals("._._._-_-_-_._._._", lights.toString())
        // At least one sample caught the middle letter O with its code "---", reported as 2 of 3.
        assertTrue(statuses.any { it.isTransmitting && it.currentLetter == 'O' && it.currentMorseCode == "---" && it.charIndex == 2 && it.totalChars == 3 })
        assertFalse(torch.morseStatus.value.isTransmitting)
        assertFalse(shadowOf(cameras).getTorchMode("0"))

        // A looping transmission cut short by constant light must not switch that light off.
        torch.transmitMorseCode("SOS", 30, 0)
        Thread.sleep(100)
        torch.turnOnConstant()
        Thread.sleep(150)
        assertEquals(TorchMode.CONSTANT, torch.torchMode.value)
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        assertFalse(torch.morseStatus.value.isTransmitting)
        torch.release()
    }

    @Test
    fun opticalReceiverDecodesFlashedLetters() {
        val receiver = MorseOpticalAnalyzer() // 12 WPM: 100 ms unit
        val ends = mutableListOf<Pair<Long, Boolean>>()
        // t begins with 300 ms of darkness. ends then holds each step's cumulative end time, using
        // 100 ms units.
        var t = 300L
        for (s in MorseCodec.buildTransmissionSequence("AN")) {
            t += s.step.durationUnits * 100L
            ends += t to s.step.isLightOn
        }
        val start = System.currentTimeMillis()
        while (true) {
            val elapsed = System.currentTimeMillis() - start
            // The loop runs 500 ms past the last step, so the trailing darkness closes the final
            // letter.
            if (elapsed > t + 500) break
            // After the lead-in, the first step whose end is still ahead decides the light. Past
            // every end, firstOrNull gives null, which reads as dark.
            val lit = elapsed >= 300 && ends.firstOrNull { elapsed < it.first }?.second == true
            receiver.analyze(fakeFrame(if (lit) 220 else 20))
            Thread.sleep(10)
        }
        assertEquals("AN", receiver.state.value.decodedText)
        // The speed readout starts from the 12 WPM unit, so a few 100 ms units read about 12.
        assertTrue(receiver.state.value.wpmEstimate.toString(), receiver.state.value.wpmEstimate in 10..15)
    }
}
