/*
 * Types values into the Unit Converter and checks the formatted result for length, weight and
 * temperature. It also covers the swap button, the target-unit chips and input that is not a
 * number. Controls lower on the screen are reached with performScrollTo before they are clicked or
 * asserted as shown.
 */
package com.example.ui.tools

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.AppLaunchRule
import com.example.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The host's default screen, 320×470 dp: the lower controls are scrolled to.
@RunWith(RobolectricTestRunner::class)
class UnitConverterToolTest {
    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The converter has one editable field, so the input is found by its set-text action. Its text
     * is replaced, not appended to.
     */
    private fun input(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    // The unit chips' rows scroll sideways, so the screen is scrolled down to the result below them.
    private fun scrollToResult() = rule.onNodeWithText("RESULT", substring = true).performScrollTo()

    @Test
    fun convertsPickedUnitsAndSwaps() {
        rule.openTool("Unit Converter")
        input("2.5")
        rule.onNodeWithText("0.0025 km").assertExists() // default m -> km
        rule.onNodeWithContentDescription("Swap Units").performScrollTo().performClick()
        // Swapping makes the 2.5 mean 2.5 km, which gives 2500 m.
        rule.onNodeWithText("2500 m").assertExists()
        rule.onNodeWithText("Weight").performScrollTo().performClick()
        scrollToResult()
        // Index 1 is the second lbs chip, the one that sets the target unit. 2.5 kg × 2.2046226
        // lb/kg gives 5.5115566 lbs.
        rule.onAllNodesWithText("lbs")[1].performClick()
        rule.onNodeWithText("5.5115566 lbs").performScrollTo().assertIsDisplayed() // kg -> lbs
    }

    @Test
    fun temperatureUsesItsOwnScale() {
        rule.openTool("Unit Converter")
        rule.onNodeWithText("Temp").performClick()
        input("100")
        // 100 °C × 9/5 + 32 = 212 °F. With K picked, 100 + 273.15 = 373.15.
        rule.onNodeWithText("212 °F").assertExists()
        scrollToResult()
        rule.onAllNodesWithText("K")[1].performClick()
        rule.onNodeWithText("373.15 K").assertExists()
    }

    @Test
    fun nonNumberShowsNoResult() {
        rule.openTool("Unit Converter")
        input("abc")
        rule.onNodeWithText("Enter a number").assertExists()
        rule.onNodeWithText("--").assertExists()
        // Java's Double parsing accepts "NaN", so this checks that such input still shows --.
        input("NaN")
        rule.onNodeWithText("--").assertExists()
    }
}
