/*
 * Drives the Stopwatch tool in MainActivity under Robolectric with the Compose main clock stopped,
 * so elapsed time is exactly what each step advances. The tests assert the shown digits, the lap
 * colours and the copied laps, and call formatTime directly.
 */
package com.example.ui.tools

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.AppLaunchRule
import com.example.MainActivity
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp-xxhdpi")
class StopwatchToolTest {
    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * With autoAdvance off, the clock moves only here, so the gap between two presses is exactly
     * thenMs. The 16 ms default gives the press a frame to show.
     */
    private fun click(text: String, thenMs: Long = 16) {
        rule.onNodeWithText(text).performClick()
        rule.mainClock.advanceTimeBy(thenMs)
    }

    private fun start() {
        rule.openTool("Stopwatch")
        // This is set after openTool, so opening the tool still runs on a clock that advances.
        rule.mainClock.autoAdvance = false
    }

    @Test
    fun startPauseResumeAndReset() {
        start()
        // Running 1500 ms shows 00:00:01 because the seconds truncate. Paused for 3000 ms, it
        // stays there. Another 1000 ms of running makes 2500 ms, which shows 00:00:02.
        click("START", 1500)
        rule.onNodeWithText("00:00:01").assertExists()
        click("PAUSE", 3000)
        rule.onNodeWithText("00:00:01").assertExists()
        click("RESUME", 1000)
        rule.onNodeWithText("00:00:02").assertExists()
        click("PAUSE")
        click("RESET")
        rule.onNodeWithText("00:00:00").assertExists()
        rule.onNodeWithText(".000").assertExists()
        rule.onNodeWithText("START").assertExists()
    }

    @Test
    fun lapsMarkFastestAndSlowestAndCopy() {
        start()
        // The laps are 1200, 3300 and 2200 ms. #1 is fastest (green), #2 is slowest (red) and #3
        // is neither (white). The copied lines start +00:01, +00:03 and +00:02, and only their
        // first 9 characters are compared.
        click("START", 1200)
        click("LAP", 3300)
        click("LAP", 2200)
        click("LAP")

        assertTrue(rule.drawsColour(rule.onNodeWithText("#1"), FieldMedicGreen))
        assertTrue(rule.drawsColour(rule.onNodeWithText("#2"), EmergencyDistressRed))
        assertTrue(rule.drawsColour(rule.onNodeWithText("#3"), Color.White))

        rule.onNodeWithContentDescription("Copy Laps").performClick()
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
            .primaryClip!!.getItemAt(0).text.toString()
        assertEquals(listOf("#1 +00:01", "#2 +00:03", "#3 +00:02"), clip.lines().map { it.substring(0, 9) })
    }

    /**
     * 3_900_250 ms is 3_600_000 + 300_000 + 250, so the middle part counts all 65 minutes while
     * the first part still reads 01:.
     */
    @Test
    fun lapOfAnHourOrMoreKeepsItsHoursInTheMinutes() {
        // Lap rows show only the last two parts: a split at 1 h 05 min reads 65:00.250.
        assertEquals(Triple("01:", "65:00", ".250"), formatTime(3_900_250L))
    }
}
