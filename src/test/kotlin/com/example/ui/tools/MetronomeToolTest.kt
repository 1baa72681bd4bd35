/*
 * Checks the Metronome tool's beat timing, its ±1 BPM buttons and tap tempo. Beats are counted
 * through ShadowToneGenerator, which records every tone played. Time is moved by hand: the compose
 * main clock drives the beat loop and ShadowSystemClock sets the gaps between taps.
 */
package com.example.ui.tools

import android.media.ToneGenerator
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import com.example.AppLaunchRule
import com.example.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

// The host's default screen, 320×470 dp: the lower controls are scrolled to.
@RunWith(RobolectricTestRunner::class)
class MetronomeToolTest {
    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lists the type of every tone played so far in this test, oldest first.
     */
    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }

    @Test
    fun playsAccentedBarsAtTheBpmUntilStopped() {
        rule.openTool("Metronome")
        rule.onNodeWithText("3/4").performScrollTo().performClick()
        rule.onNodeWithText("START").performScrollTo()
        // Auto-advance is turned off after scrolling but before START, so only advanceTimeBy moves
        // the beat loop and the tone count is exact.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("START").performClick()
        // 120 BPM is a beat every 500 ms; 3/4 accents every third beat.
        rule.mainClock.advanceTimeBy(1700)
        val accent = ToneGenerator.TONE_PROP_ACK
        val beat = ToneGenerator.TONE_PROP_BEEP
        // At 500 ms per beat, 1700 ms holds four tones: an accent, two plain beats, then the next
        // bar's accent.
        assertEquals(listOf(accent, beat, beat, accent), tones())

        // After STOP, two more seconds (four beats' worth) must add no tones.
        rule.onNodeWithText("STOP").performClick()
        rule.mainClock.advanceTimeBy(2000)
        assertEquals(4, tones().size)
    }

    @Test
    fun plusMinusOneBpm() {
        rule.openTool("Metronome")
        rule.onNodeWithContentDescription("+1 BPM").performClick()
        // The tempo starts at 120, so one +1 shows 121, and two −1 from there show 119.
        rule.onNodeWithText("121").assertExists()
        rule.onNodeWithContentDescription("-1 BPM").performClick()
        rule.onNodeWithContentDescription("-1 BPM").performClick()
        rule.onNodeWithText("119").assertExists()
    }

    @Test
    fun tapTempoSetsBpmFromTapGaps() {
        rule.openTool("Metronome")
        repeat(3) {
            // Each tap is followed by a 750 ms jump of the system clock, so three taps give two
            // equal gaps. The matcher reads a node's first text as an integer, so labels with
            // units or other text never match.
            rule.onNodeWithText("TAP TEMPO").performScrollTo().performClick()
            ShadowSystemClock.advanceBy(Duration.ofMillis(750))
        }
        // 750 ms gaps are 80 BPM; each click itself also moves the clock on a little.
        rule.onNode(SemanticsMatcher("75..80 BPM") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.toIntOrNull() in 75..80
        }).assertExists()
    }
}
