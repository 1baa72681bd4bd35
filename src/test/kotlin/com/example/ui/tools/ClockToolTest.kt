/*
 * Exercises the Tactical Clock tool through the real activity, opening it with openTool in each
 * test. The tests switch between the digital and analog faces, recolour the face by theme, toggle
 * keep-screen-on and check the landscape full-screen view until Back. The class sets native
 * graphics and an xxhdpi screen because drawsColour renders the window into a bitmap and reads its
 * pixels.
 */
package com.example.ui.tools

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.AppLaunchRule
import com.example.MainActivity
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.SurvivalAmber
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
@Config(qualifiers = "xxhdpi")
class ClockToolTest {
    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches any node whose text is two digits, colon, two digits, colon, two digits, such as
     * 09:41:07, so the tests do not depend on the current time.
     */
    private val digitalTime = SemanticsMatcher("HH:mm:ss") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("""\d\d:\d\d:\d\d""").matches(it.text) } == true
    }

    @Test
    fun digitalAndAnalogFaces() {
        rule.openTool("Tactical Clock")
        rule.onNode(digitalTime).assertExists()
        rule.onNodeWithText("ANALOG").performClick()
        rule.onNode(digitalTime).assertDoesNotExist()
        rule.onNodeWithTag("clock_analog_face").assertExists()
    }

    @Test
    fun colourThemeRecoloursTheFace() {
        rule.openTool("Tactical Clock")
        // With the default theme the digits must contain SurvivalAmber pixels; after choosing
        // Night Red the same node must contain EmergencyDistressRed, within drawsColour's
        // tolerance.
        assertTrue(rule.drawsColour(rule.onNode(digitalTime), SurvivalAmber))
        rule.onNodeWithText("Night Red").performClick()
        assertTrue(rule.drawsColour(rule.onNode(digitalTime), EmergencyDistressRed))
    }

    @Test
    fun awakeKeepsTheScreenOn() {
        rule.openTool("Tactical Clock")
        // This is a lambda rather than a value, so each call first lets pending UI work finish and
        // then reads the window's current flags. It yields FLAG_KEEP_SCREEN_ON when the bit is set
        // and 0 when it is not.
        val flags = {
            rule.waitForIdle()
            rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        }
        // AWAKE toggles: the first click must set the flag and the second must clear it.
        rule.onNodeWithText("AWAKE").performClick()
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags())
        rule.onNodeWithText("AWAKE").performClick()
        assertEquals(0, flags())
    }

    @Test
    fun fullScreenViewUntilBack() {
        rule.openTool("Tactical Clock")
        rule.onNodeWithText("FULL SCREEN CLOCK VIEW").performClick()
        // The tool's header is hidden in full screen while the digital time stays visible.
        rule.onNodeWithText("TACTICAL CLOCK").assertDoesNotExist()
        rule.onNode(digitalTime).assertExists()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)

        // Back is dispatched on the UI thread, and it must restore both the header and an
        // unspecified orientation.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("TACTICAL CLOCK").assertExists()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
    }
}
