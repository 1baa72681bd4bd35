/*
 * Drives the Bubble Level tool end to end under Robolectric. A shadow accelerometer is added to
 * the SensorManager before the activity starts. A burst of identical readings then goes to every
 * listener, and the roll, pitch and level verdict are checked before and after taring. The sensor
 * rule has order 0 and the compose rule has order 1, so the sensor exists before the activity
 * launches and the tool looks for it.
 */
package com.example.ui.tools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.AppLaunchRule
import com.example.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class BubbleLevelToolTest {
    private val sm = ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java)
    /**
     * This one shadow sensor is both added to the manager and named on every event, so the events
     * reach listeners registered for it.
     */
    private val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 0) val sensor = object : ExternalResource() { override fun before() = shadowOf(sm).addSensor(accel) }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tiltFromAccelerometerThenTareToLevel() {
        rule.openTool("Bubble Level")
        rule.onNodeWithText("LEVEL").assertExists()

        // Gravity split equally between x and z is 45° of roll; y stays flat.
        repeat(80) {
            // The same reading is sent 80 times, so the shown angle comes from a steady run of
            // samples rather than from a single event.
            shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(6.94f, 0f, 6.94f)).build()
            )
        }
        rule.onNodeWithText("45.0°").assertExists()
        // The y axis gets no gravity, so the other angle stays at 0.0° while the roll is 45.0°.
        rule.onNodeWithText("0.0°").assertExists()
        rule.onNodeWithText("NOT LEVEL").assertExists()

        // Tare takes the current tilt as zero, so the same 45° roll then reads LEVEL and the 45.0°
        // label is gone.
        rule.onNodeWithContentDescription("Tare / Zero").performClick()
        rule.onNodeWithText("LEVEL").assertExists()
        rule.onNodeWithText("45.0°").assertDoesNotExist()
    }
}
