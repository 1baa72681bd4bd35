/*
 * Drives the Morse studio in MainActivity against a shadowed rear torch, a shadowed microphone and
 * an AudioTrack that plays in real time. It covers light sending at a chosen speed, once or
 * looped, the manual key, the light receiver fed with synthetic frames, the tap decoder, and the
 * sound modem's transmit, share and receive paths. Tests reach the activity's viewModel to read
 * flows and inject frames, and they wait on UI text for asynchronous work.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioTrack
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.AppLaunchRule
import com.example.MainActivity
import com.example.acoustic.AcousticModulationMode
import com.example.continueTrial
import com.example.hardware.TorchMode
import com.example.hardware.fakeFrame
import com.example.morse.MorseCodec
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Robolectric's AudioTrack drops 16-bit writes at once; this one takes as long as playing them. */
@Implements(AudioTrack::class)
class ShadowRealTimeAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        // Sleeping size / 16 ms plays 16 samples per millisecond, so 32,000 samples block for 2 s
        // and progress and stop can be seen mid-playback.
        Thread.sleep(size / 16L) // 16 kHz
        return size
    }
}

// A tall screen keeps each panel on screen; the width stays at Robolectric's default.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp", shadows = [ShadowRealTimeAudioTrack::class])
class MorseStudioTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // A running trial, the licence server out of reach; before the activity starts, a rear camera
    // with a flash, and camera and microphone allowed.
    @get:Rule(order = 0) val launch = AppLaunchRule()
    /**
     * Order 1 runs this after AppLaunchRule but before the activity is created. The activity then
     * finds camera "0" and both permissions.
     */
    @get:Rule(order = 1) val device = object : ExternalResource() {
        override fun before() {
            val rear = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(rear).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(cameras).addCamera("0", rear)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The method runs after all rules, so the activity is already up. Each test starts on the
     * optical Morse tab.
     */
    @Before
    fun openMorseTab() {
        compose.continueTrial()
        compose.onNodeWithTag("nav_optical_morse").performClick()
    }

    /**
     * This getter reads the activity's viewModel on each use, so it always reaches the live
     * instance.
     */
    private val vm get() = compose.activity.viewModel

    private val cameras get() = app.getSystemService(CameraManager::class.java)!!

    private fun torchLit() = shadowOf(cameras).getTorchMode("0")

    /**
     * waitUntil polls the condition and throws once the time runs out, so a missed state fails the
     * test.
     */
    private fun waitFor(ms: Long = 5_000, condition: () -> Boolean) = compose.waitUntil(ms) { condition() }

    /**
     * The text is matched as a substring, so a fragment of a longer status line is enough.
     */
    private fun waitForText(text: String, ms: Long = 5_000) =
        waitFor(ms) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * SetProgress sets the slider to an exact value without dragging.
     */
    private fun slide(tag: String, value: Float) =
        compose.onNodeWithTag(tag).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    private fun decoded() = compose.onNodeWithTag("decoded_text")

    @Test
    fun lightTransmitterFlashesTextAtChosenSpeedOnceOrLoopedUntilStopped() {
        // Blank input goes out as SOS (3 characters); at 30 WPM no step is longer than 3 x 40 ms.
        compose.onNodeWithTag("morse_input").performTextReplacement(" ")
        slide("morse_wpm_slider", 30f)
        compose.onNodeWithText("SPEED 30 WPM").assertExists()
        tap("morse_send_once")
        // The send has started once the status shows its first pass of 1.
        waitForText("/3 · Pass 1/1")
        // changes holds the time between successive torch switches, in milliseconds, until the
        // controller reports OFF.
        val changes = mutableListOf<Long>()
        var lit = torchLit()
        var since = System.nanoTime()
        while (vm.flashlight.torchMode.value != TorchMode.OFF) {
            if (torchLit() != lit) {
                lit = !lit
                changes += (System.nanoTime() - since) / 1_000_000
                since = System.nanoTime()
            }
            Thread.sleep(1)
        }
        // The first interval is dropped because it includes the wait before sending. Every later
        // interval stays under 250 ms, and at least one reaches 80 ms, so 120 ms dashes and gaps
        // differ from 40 ms dots.
        assertTrue(changes.size >= 8 && changes.drop(1).all { it < 250 } && changes.drop(1).any { it >= 80 })
        assertFalse(torchLit())

        // A Q-code preset fills the input; repeating runs until stopped.
        tap("preset_category_q_codes")
        // Picking the Q-code category replaces the list, so the SOS preset is gone.
        compose.onNodeWithTag("preset_SOS").assertDoesNotExist()
        tap("preset_QRV")
        assertEquals("QRV", vm.morseInputText.value)
        tap("morse_send_loop")
        // A second pass with no end shows that looping continued past the first one.
        waitForText("Pass 2/∞")
        tap("morse_stop_button")
        waitFor { !torchLit() }
        compose.onNodeWithTag("morse_stop_button").assertDoesNotExist()
    }

    @Test
    fun manualKeyLightsTorchWhileHeld() {
        // down(center) without up() keeps the key pressed until the next touch input releases it.
        compose.onNodeWithTag("manual_key").performScrollTo().performTouchInput { down(center) }
        waitFor { torchLit() }
        compose.onNodeWithTag("manual_key").performTouchInput { up() }
        waitFor { !torchLit() }
    }

    @Test
    fun lightReceiverDecodesCameraFramesAndTakesItsSettings() {
        tap("side_receiver")
        // No camera under Robolectric: the binding fails and says so; frames go to the analyzer.
        waitForText("CAMERA UNAVAILABLE", 10_000)
        // Uses the same light schedule as the analyzer test, but the frames go into the
        // viewModel's analyzer so the decoded text shows on screen.
        val ends = mutableListOf<Pair<Long, Boolean>>()
        var t = 300L
        for (s in MorseCodec.buildTransmissionSequence("AN")) {
            t += s.step.durationUnits * 100L
            ends += t to s.step.isLightOn
        }
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < t + 500) {
            val elapsed = System.currentTimeMillis() - start
            val on = elapsed >= 300 && ends.firstOrNull { elapsed < it.first }?.second == true
            vm.morseOpticalAnalyzer.analyze(fakeFrame(if (on) 220 else 20))
            Thread.sleep(10)
        }
        decoded().assertTextEquals("AN")

        // Calling the lambda reads the analyzer state afresh each time.
        val rx = { vm.morseOpticalAnalyzer.state.value }
        // Setting the threshold by hand turns automatic threshold off.
        slide("threshold_slider", 150f)
        assertEquals(150 to false, rx().threshold to rx().isAutoThreshold)
        tap("calibrate_button") // last frame dark (20) + 25
        assertEquals(45, rx().threshold)
        // The switch turns automatic threshold back on.
        tap("auto_threshold_switch")
        assertTrue(rx().isAutoThreshold)
        slide("target_wpm_slider", 20f)
        compose.onNodeWithText("EXPECTED SPEED 20 WPM").assertExists()
    }

    @Test
    fun tapDecoderBuildsEditsAndClearsText() {
        tap("side_receiver")
        fun key(symbols: String) = symbols.forEach { tap(if (it == '.') "tap_dot" else "tap_dash") }
        // Three dots make S and three dashes make O, followed by a space. The last three dots stay
        // pending until the letter key is pressed, which gives "SO S". Two backspaces then remove
        // S and the space.
        key("..."); tap("tap_letter")
        key("---"); tap("tap_space")
        key("...")
        compose.onNodeWithText("Pending: ...").assertExists()
        tap("tap_letter")
        decoded().assertTextEquals("SO S")
        tap("tap_backspace"); tap("tap_backspace")
        decoded().assertTextEquals("SO")
        tap("decoded_clear_button")
        decoded().assertTextEquals("")
    }

    @Test
    fun soundTransmitterPlaysWithProgressStopsAndSharesWav() {
        tap("modem_sound_modem")
        compose.onNodeWithTag("sound_input").performTextReplacement("CAMP 7 NEEDS WATER")
        tap("sound_mode_acoustic_morse")
        tap("sound_transmit_button")
        assertTrue(vm.acousticTransmitter.isTransmitting.value)
        // The progress flow can pass 0.1 only because the shadowed AudioTrack takes real time to
        // play.
        waitFor { vm.acousticTransmitter.transmissionProgress.value > 0.1f }
        waitForText("PLAYING ")
        tap("sound_stop_button")
        assertFalse(vm.acousticTransmitter.isTransmitting.value)
        compose.onNodeWithTag("sound_transmit_button").assertExists()

        // Discards earlier started intents, so the next one is the share chooser.
        while (shadowOf(app).nextStartedActivity != null) Unit
        tap("sound_share_button")
        // The chooser wraps a SEND intent whose stream URI comes from the FileProvider authority.
        // The URI's last segment names the WAV file in cacheDir, and the file starts with a RIFF
        // header.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val wav = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("audio/wav" to "com.example.fileprovider", send.type to wav.authority)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("(Acoustic Pulse Code):\n\"CAMP 7 NEEDS WATER\""))
        assertEquals("RIFF", String(File(app.cacheDir, wav.lastPathSegment!!).readBytes(), 0, 4))
    }

    @Test
    fun soundReceiverShowsLiveResultAndKeepsTransmittedCode() {
        // The microphone hears the sound code the transmitter makes, then silence.
        val wav = vm.acousticTransmitter.generateWavFile("MEET AT RIDGE", AcousticModulationMode.TACTICAL_FSK)!!.readBytes()
        // Skips the 44-byte WAV header and reads the rest as 16-bit little-endian samples.
        val pcm = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    // Once the samples are used up, each read sleeps 5 ms and returns silence, so
                    // the reading loop does not spin.
                    if (!pcm.hasRemaining()) Thread.sleep(5)
                    for (i in 0 until size) buffer[offset + i] = if (pcm.hasRemaining()) pcm.get() else 0
                    return size
                }
            }
        }
        tap("modem_sound_modem")
        tap("side_receiver")
        tap("sound_listen_button")
        assertTrue(vm.acousticReceiver.isListening.value)
        waitForText("CHECKSUM OK", 20_000)
        compose.onNodeWithTag("live_result_text").assertTextEquals("MEET AT RIDGE")
        // "MEET AT RIDGE" is 13 characters, and all 13 bytes arrived with a valid checksum.
        compose.onNodeWithText("13/13 bytes · CHECKSUM OK").assertExists()
        waitForText("RECEIVED (1)")
        // The message appears twice: once as the live result and once in the received list.
        compose.onAllNodes(hasText("MEET AT RIDGE")).assertCountEquals(2)
        tap("sound_listen_button")
        assertFalse(vm.acousticReceiver.isListening.value)
        // Clearing empties the received list and removes the live result.
        tap("sound_clear_button")
        compose.onNodeWithText("RECEIVED (0)").assertExists()
        compose.onNodeWithTag("live_result_text").assertDoesNotExist()
    }
}
