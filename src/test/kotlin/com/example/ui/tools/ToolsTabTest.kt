/*
 * Checks six tools in MainActivity by their readouts in Compose semantics: Counter, Dice & RNG,
 * Flip a Coin, Ruler, Protractor and Light Meter. A shadow light sensor is added to the
 * SensorManager before launch, and the same shadow later pushes lux events to the listeners the
 * Light Meter registered. texts gathers the whole text of every node holding a substring, so
 * random or split results can be parsed and compared.
 */
package com.example.ui.tools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.example.AppLaunchRule
import com.example.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// A tall screen keeps every control on screen. (At 360dp+ widths a text field in a dialog
// never lets Compose idle under Robolectric, so the default 320dp width stays.)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class ToolsTabTest {
    // The light sensor is there before the app starts.
    private val lightSensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
    /**
     * Because this is a getter, the SensorManager's shadow is looked up again on each use rather
     * than once when the test object is built.
     */
    private val sensors get() = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java))
    @get:Rule(order = 0) val launch = AppLaunchRule()
    /**
     * ExternalResource.before runs as this rule starts, and with order 0 that is ahead of the
     * order-1 compose rule that launches the activity.
     */
    @get:Rule(order = 0) val light = object : ExternalResource() { override fun before() = sensors.addSensor(lightSensor) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // The top bar's battery pill also shows a percentage.
    private fun texts(substring: String) = compose.onAllNodes(hasText(substring, substring = true) and !hasTestTag("topbar_battery_pill"))
        .fetchSemanticsNodes().map { n -> n.config[SemanticsProperties.Text].joinToString("") }

    @Test
    fun counterStepsNeverBelowZeroWithGoalResetAndLog() {
        compose.openTool("Counter")
        // Only two of the three +5 presses count toward 000010. After +100, one -100 press takes
        // 10 to 000000, not to -90.
        compose.onAllNodesWithText("+5")[0].performClick()
        compose.onAllNodesWithText("+5")[1].performClick()
        compose.onAllNodesWithText("+5")[1].performClick()
        compose.onNodeWithText("000010").assertExists()
        compose.onAllNodesWithText("+100")[0].performClick()
        compose.onNodeWithText("-100").performClick()
        compose.onNodeWithText("000000").assertExists()

        compose.onNodeWithText("[ SET OPERATIONAL GOAL ]").performClick()
        compose.onNodeWithText("100").performTextReplacement("20")
        compose.onNodeWithText("CONFIRM").performClick()
        // With goal 20, the +10 presses leave the count at 10 of 20, which reads 50%. The log then
        // holds four entries.
        compose.onAllNodesWithText("+10")[0].performClick()
        compose.onAllNodesWithText("+10")[1].performClick()
        compose.onNodeWithText("🎯 TARGET GOAL: 20").assertExists()
        compose.onNodeWithText("50%").assertExists()
        compose.onNodeWithText("[ CLEAR LOG (4) ]").assertExists()
        assertTrue(texts(":").any { it.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) })

        compose.onNodeWithContentDescription("Reset Counter").performClick()
        // RESET confirms the dialog that the Reset Counter icon opens. The count, the progress and
        // the log all clear, and the CLEAR LOG button disappears.
        compose.onNodeWithText("RESET").performClick()
        compose.onNodeWithText("000000").assertExists()
        compose.onNodeWithText("0%").assertExists()
        compose.onAllNodesWithText("CLEAR LOG", substring = true).assertCountEquals(0)
    }

    @Test
    fun diceRollsChosenDiceWithModifierIntoTotalAndHistoryAndRangeMode() {
        compose.openTool("Dice & RNG")
        compose.onNodeWithText("D8").performClick()
        // hasClickAction picks the dice-count button labelled 3 over any plain text reading 3.
        compose.onNode(hasText("3") and hasClickAction()).performClick()
        compose.onNodeWithTag("dice_mod_plus").performClick()
        compose.onNodeWithTag("dice_mod_plus").performClick()
        // Three D8 are rolled after two presses of the plus modifier. The history line reads like
        // 3D8: a, b, c = total, so each roll must lie in 1..8 and the total must equal their sum +
        // 2. The same total is also shown as its own text.
        compose.onNodeWithText("ROLL 3 DICE").performClick()
        val line = texts("3D8: ").single()
        val values = line.substringAfter(": ").substringBefore(" =").split(", ").map { it.toInt() }
        val total = line.substringAfter("= ").toInt()
        assertEquals(3, values.size)
        assertTrue(values.all { it in 1..8 })
        assertEquals(values.sum() + 2, total)
        compose.onNodeWithText("$total").assertExists()

        // A reversed range draws from the ordered one.
        compose.onNodeWithContentDescription("Toggle Tools").performClick()
        compose.onNode(hasSetTextAction() and hasText("MIN VALUE", substring = true)).performTextReplacement("12")
        compose.onNode(hasSetTextAction() and hasText("MAX VALUE", substring = true)).performTextReplacement("11")
        // The range label keeps the values as typed, with min 12 above max 11.
        compose.onNodeWithText("RANGE: [12 .. 11]").assertExists()
        compose.onNodeWithText("ROLL 3 DICE").performClick()
        compose.onNodeWithText("--").assertDoesNotExist()
        // useUnmergedTree looks inside merged nodes, so the rolled value is found as its own text.
        // Exactly one node may read 11 or 12.
        compose.onAllNodes(SemanticsMatcher("drawn 11..12") {
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") in setOf("11", "12")
        }, useUnmergedTree = true).assertCountEquals(1)

        // A cleared field takes the digits typed next, a leading minus included.
        compose.onNode(hasSetTextAction() and hasText("MIN VALUE", substring = true)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("MIN VALUE", substring = true)).performTextInput("-5")
        compose.onNodeWithText("RANGE: [-5 .. 11]").assertExists()
    }

    @Test
    fun coinFlipTalliesResultStreakPercentagesAndResets() {
        compose.openTool("Flip a Coin")
        // Each of the four flips reads back its RESULT line, so the expected tallies follow what
        // was actually drawn.
        val outcomes = List(4) {
            compose.onNodeWithText("FLIP COIN").performClick()
            texts("RESULT: ").single().removePrefix("RESULT: ")
        }
        val heads = outcomes.count { it == "HEADS" }
        // With four flips, each result is worth 25%. For example, three heads give 75% and then
        // 25%, with heads listed first.
        assertEquals(listOf("${heads * 25}%", "${(4 - heads) * 25}%"), texts("%"))
        compose.onAllNodesWithText("H").assertCountEquals(heads)
        compose.onAllNodesWithText("T").assertCountEquals(4 - heads)
        // streak is the run of equal results at the end. H, T, T, T gives 3 and a STREAK line,
        // while a run of one shows no line.
        val streak = outcomes.takeLastWhile { it == outcomes.last() }.size
        assertEquals(if (streak > 1) listOf("🔥 STREAK: $streak ${outcomes.last()} in a row!") else emptyList<String>(), texts("STREAK"))

        // Reset zeroes both percentages and empties the H/T history and the streak.
        compose.onNodeWithContentDescription("Reset").performClick()
        assertEquals(listOf("0%", "0%"), texts("%"))
        compose.onAllNodesWithText("H").assertCountEquals(0)
        assertEquals(emptyList<String>(), texts("STREAK"))
    }

    @Test
    fun rulerJawDragReadsCmAndInchesAndCalibrationRescales() {
        // Robolectric's screen reports 160 dpi, so 160 px is an inch; the jaws start 320 px apart.
        compose.openTool("Ruler")
        // 320 px at 160 dpi is 2.00 in.
        compose.onNodeWithText("2.00 in").assertExists()
        compose.onNodeWithTag("ruler_calipers").performTouchInput { swipe(Offset(centerX, 430f), Offset(centerX, 360f)) }
        // The dragged gap reads 1.50 in, which is 240 px. 1.50 × 2.54 = 3.81 cm, shown as 3.8 cm
        // and 38 mm.
        compose.onNodeWithText("1.50 in").assertExists()
        compose.onNodeWithText("3.8 cm (38 mm)").assertExists()

        compose.onNodeWithContentDescription("Calibration settings").performClick()
        // The calibration slider is the only node with SetProgress. A factor of 1.1 turns 160 into
        // 176 dpi, so 240 px becomes 240 / 176 = 1.36 in, and 1.36 × 2.54 = 3.46 cm, shown as 3.5
        // cm and 35 mm.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1.1f) }
        compose.onNodeWithText("176.0 DPI (x1.10)").assertExists()
        compose.onNodeWithText("1.36 in").assertExists()
        compose.onNodeWithText("3.5 cm (35 mm)").assertExists()
    }

    @Test
    fun protractorPresetAndNeedleDragSetAngleReadouts() {
        compose.openTool("Protractor")
        compose.onNodeWithText("90°").performClick()
        // The 90° preset shows 90.0° twice, since the angle and its supplement 180 − 90 are equal.
        // 1.57 rad is π/2.
        compose.onAllNodesWithText("90.0°").assertCountEquals(2)
        compose.onNodeWithText("1.57 rad").assertExists()
        compose.onNodeWithTag("protractor_dial").performTouchInput {
            // The drag starts at hub + (60, −80), about 53° from the right-hand axis, and ends at
            // hub + (−100, −100), which is 135°. The readout takes the end direction, with 45° as
            // its supplement and 3π/4 ≈ 2.36 rad.
            val hub = Offset(width / 2f, height * 0.72f)
            swipe(hub + Offset(60f, -80f), hub + Offset(-100f, -100f))
        }
        compose.onNodeWithText("135.0°").assertExists()
        compose.onNodeWithText("45.0°").assertExists()
        compose.onNodeWithText("2.36 rad").assertExists()
    }

    @Test
    fun lightMeterShowsLuxStatsUnitsAndResets() {
        compose.openTool("Light Meter")
        // Events are sent inside runOnIdle, so they reach the listeners on the main thread while
        // Compose is idle.
        fun send(lux: Float) = compose.runOnIdle {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(lightSensor).setValues(floatArrayOf(lux)).build())
        }
        listOf(100f, 300f, 200f).forEach { send(it) }
        // After 100, 300 and 200, the live reading is the last one, 200.0. The three lx readouts
        // fit minimum, mean and maximum: 100, 200 and 300.
        compose.onNodeWithText("200.0").assertExists()
        assertEquals(listOf("100 lx", "200 lx", "300 lx"), texts(" lx"))

        compose.onAllNodesWithText("LX")[0].performClick()
        // 200 lx ÷ 10.764 lx per foot-candle is 18.58, shown as 18.6.
        compose.onNodeWithText("18.6").assertExists()
        compose.onAllNodesWithText("FC").assertCountEquals(2)

        compose.onNodeWithContentDescription("Reset graphs").performClick()
        // Reset keeps 200 as both minimum and maximum and zeroes the mean. One 50 lx reading then
        // lowers the minimum and makes the mean 50, while the maximum stays 200.
        assertEquals(listOf("200 lx", "0 lx", "200 lx"), texts(" lx"))
        send(50f)
        assertEquals(listOf("50 lx", "50 lx", "200 lx"), texts(" lx"))
    }
}

