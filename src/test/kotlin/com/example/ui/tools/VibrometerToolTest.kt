/*
 * Feeds linear-acceleration events from a shadow sensor into the Vibrometer and checks its
 * readouts and its alert. A rule adds the sensor ahead of the compose rule so it exists when
 * MainActivity starts, and @Before opens the tool. shake sends one reading on the main thread,
 * then waits for recomposition. One test traces magnitude, peak, mean and sample count through a
 * reset; the other sets an alert level and checks that tone and vibration fire only above it.
 */
package com.example.ui.tools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.VibratorManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.AppLaunchRule
import com.example.MainActivity
import java.time.Duration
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class VibrometerToolTest {
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
    private val sensorManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java)
    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 0) val sensors = object : ExternalResource() { override fun before() = shadowOf(sensorManager).addSensor(sensor) }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun open() = rule.openTool("Vibrometer")

    private fun shake(x: Float, y: Float, z: Float) {
        rule.runOnIdle {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, z)).setTimestamp(1L).build()
            )
        }
        rule.waitForIdle()
    }

    @Test
    fun accelerationGivesMagnitudeAxesPeakAndSeismographUntilReset() {
        // The magnitude is √(3² + 4² + 12²) = √169 = 13 m/s², and 13 / 9.80665 ≈ 1.326 G. Each
        // axis also shows its own value.
        shake(3f, 4f, 12f)
        rule.onNodeWithText("%.2f m/s²".format(13f)).assertExists()
        rule.onNodeWithText("%.3f G".format(13f / 9.80665f)).assertExists()
        listOf(3f, 4f, 12f).forEach { rule.onNodeWithText("%.2f".format(it)).assertExists() }

        // The magnitude is now √(0 + 36 + 64) = 10. The peak stays 13, and 11.5 is the mean of 13
        // and 10.
        shake(0f, 6f, 8f)
        rule.onNodeWithText("%.2f m/s²".format(10f)).assertExists()
        rule.onNodeWithText("%.2f".format(13f)).assertExists()
        rule.onNodeWithText("%.2f".format(11.5f)).assertExists()
        rule.onNodeWithContentDescription("Seismograph of 2 samples").assertExists()

        // Reset clears the peak and the mean and empties the seismograph.
        rule.onNodeWithContentDescription("Reset Stats").performClick()
        rule.onNodeWithText("%.2f".format(13f)).assertDoesNotExist()
        rule.onNodeWithText("%.2f".format(11.5f)).assertDoesNotExist()
        rule.onNodeWithContentDescription("Seismograph of 0 samples").assertExists()
    }

    @Test
    fun alertSoundsAndVibratesOnlyPastTheSetLevel() {
        val vibrator = rule.activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // The alert switch is the screen's only Switch node, and the first slider sets the alert
        // level to 6 m/s².
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performScrollTo().performClick()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        rule.onNodeWithText("MIN %.1f m/s²".format(6f)).assertExists()

        // √(9 + 16) = 5 stays under 6, so there is no banner, tone or vibration. A magnitude of 10
        // then triggers all three, with one tone of 180 ms.
        shake(3f, 4f, 0f)
        rule.onNodeWithText("⚠ THRESHOLD TRIGGERED").assertDoesNotExist()
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertFalse(shadowOf(vibrator).isVibrating)

        shake(0f, 6f, 8f)
        rule.onNodeWithText("⚠ THRESHOLD TRIGGERED").assertExists()
        assertEquals(Duration.ofMillis(180), ShadowToneGenerator.getPlayedTones().single().duration())
        assertTrue(shadowOf(vibrator).isVibrating)
    }
}
