package com.example.ui.tools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class BubbleLevelToolTest {
    private val rules = toolComposeRule()
    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    @Test
    fun tiltFromAccelerometerThenTareToLevel() {
        val sm = ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        rule.setContent { BubbleLevelTool(onBack = {}) }
        rule.onNodeWithText("LEVEL").assertExists()

        // Gravity split equally between x and z is 45° of roll; y stays flat.
        repeat(80) {
            shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(6.94f, 0f, 6.94f)).build()
            )
        }
        rule.onNodeWithText("45.0°").assertExists()
        rule.onNodeWithText("0.0°").assertExists()
        rule.onNodeWithText("NOT LEVEL").assertExists()

        rule.onNodeWithContentDescription("Tare / Zero").performClick()
        rule.onNodeWithText("LEVEL").assertExists()
        rule.onNodeWithText("45.0°").assertDoesNotExist()
    }
}
