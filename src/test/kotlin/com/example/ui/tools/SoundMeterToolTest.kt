/*
 * Tests the Sound Meter tool by feeding Robolectric's AudioRecord shadow from a queue of
 * amplitudes. The source is set in init, before the rules launch the activity, and is cleared
 * after each test because it is set on the shadow class. The tests wait for the dB readout, then
 * check the three stat lines and the waveform description. They also check that STOP leaves a
 * queued sample unread and that Reset clears the stats.
 */
package com.example.ui.tools

import android.Manifest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.AppLaunchRule
import com.example.MainActivity
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

// The host's default screen, 320×470 dp: the lower controls are scrolled to.
@RunWith(RobolectricTestRunner::class)
class SoundMeterToolTest {

    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // Each read fills the buffer with the next queued amplitude; an empty queue reads nothing.
    // An amplitude A gives an RMS of A, so 20·log10(A) − 10 dB: 1000 → 50 dB, 10000 → 70 dB.
    private val amplitudes = ConcurrentLinkedQueue<Short>()

    init {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // An empty queue reports 0 shorts read, so the meter gets no new reading rather
                // than a silent one.
                val a = amplitudes.poll() ?: return 0
                // Only the requested span is filled, all with the same value, so the RMS equals
                // that amplitude.
                audioData.fill(a, offsetInShorts, offsetInShorts + sizeInShorts)
                return sizeInShorts
            }
        })
    }

    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    private fun awaitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun grantAccessAsksForMicrophoneAndStartsMeasuring() {
        rule.openTool("Sound Meter")
        rule.onNodeWithText("GRANT ACCESS").performClick()
        // The amplitude is queued after the tap but before the grant, so it is waiting when
        // measuring starts.
        amplitudes.add(1000)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), rule.answerPermissions(allow = true))

        // Readings arrive asynchronously, so the test polls; 1000 shows as 50.0.
        awaitText("%.1f".format(50f))
        rule.onNodeWithText("GRANT ACCESS").assertDoesNotExist()
    }

    @Test
    fun samplesGiveLevelStatsAndWaveformWithStartStopAndReset() {
        // Both amplitudes are queued before launch, because permission is granted at start and
        // measuring begins at once: 50 dB, then 70 dB.
        amplitudes.addAll(listOf(1000, 10000))
        rule.openTool("Sound Meter", allowAtStart = true)

        awaitText("%.1f".format(70f))
        // Readings of 50 and 70 dB give stat lines of 50, 60 (their mean) and 70 dB.
        rule.onNodeWithText("%.1f dB".format(50f)).assertExists()
        rule.onNodeWithText("%.1f dB".format(60f)).assertExists()
        rule.onNodeWithText("%.1f dB".format(70f)).performScrollTo().assertIsDisplayed()
        rule.onNodeWithContentDescription("Waveform of 2 readings").assertExists()

        // Stopped, the queued reading stays unread until the meter starts again
        rule.onNodeWithText("STOP").performScrollTo().performClick()
        amplitudes.add(100)
        // The sleep gives a running meter time to take the sample; a size of 1 then shows nothing
        // read it.
        Thread.sleep(300)
        rule.waitForIdle()
        assertEquals(1, amplitudes.size)
        rule.onNodeWithText("START").performScrollTo().performClick()
        // Amplitude 100 gives 20·2 − 10 = 30 dB.
        awaitText("%.1f".format(30f))
        rule.onNodeWithText("%.1f dB".format(30f)).assertExists()

        rule.onNodeWithContentDescription("Reset Stats").performScrollTo().performClick()
        // Reset shows "--" in all three stat lines and empties the waveform.
        rule.onAllNodes(hasText("--")).assertCountEquals(3)
        rule.onNode(hasContentDescription("Waveform of 0 readings")).assertExists()
    }
}
