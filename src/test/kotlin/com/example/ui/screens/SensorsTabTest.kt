/*
 * Drives the tactical sensors tab of MainActivity on Robolectric: compass and bearing lock, GPS
 * position and step counter, metal detector, barometric altimeter and the camera pulse scan.
 * AppLaunchRule runs first, then the device rule grants fine location, turns GPS on and registers
 * accelerometer, magnetometer, pressure and step counter sensors. Only after that is the activity
 * launched. openSensorsTab runs before each test. Readings go in through send and fix, and results
 * are read from tagged text nodes, the shadow vibrator and tone generator, and the activity's view
 * model.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.AppLaunchRule
import com.example.MainActivity
import com.example.continueTrial
import com.example.hardware.ExertionZone
import com.example.hardware.fakeFrame
import java.time.Duration
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class SensorsTabTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sensorManager = app.getSystemService(SensorManager::class.java)!!

    // A trial started earlier with the licence server out of reach; before the activity (and its
    // view model) starts, GPS on with the location permission, and the phone's sensors.
    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val device = object : ExternalResource() {
        override fun before() {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE, Sensor.TYPE_STEP_COUNTER)
                .forEach { shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(it)) }
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun openSensorsTab() {
        compose.continueTrial()
        compose.onNodeWithTag("nav_tactical_sensors").performClick()
    }

    private val vm get() = compose.activity.viewModel

    private fun send(type: Int, vararg values: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(type)!!).setValues(values).build()
        )
        compose.waitForIdle()
    }

    /** Phone lying flat, its top edge pointing [heading] degrees from magnetic north. */
    private fun face(heading: Double) {
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        val r = Math.toRadians(heading)
        // A 20 µT horizontal field turned by the heading, with -40 µT down, while gravity lies
        // along z. Heading 90 gives (-20, 0, -40) and heading 0 gives (0, 20, -40); every heading
        // has the same magnitude, 44.7 µT.
        send(Sensor.TYPE_MAGNETIC_FIELD, (-20 * sin(r)).toFloat(), (20 * cos(r)).toFloat(), -40f)
    }

    private fun fix(lat: Double, lon: Double, alt: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; altitude = alt; accuracy = 5f
        })
        // Runs the location callbacks queued on the main looper before Compose is waited on.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    private fun text(tag: String, expected: String) = compose.onNodeWithTag(tag).assertTextEquals(expected)

    @Test
    fun compassShowsMagneticAndTrueHeadingAndBearingLockPulses() {
        // The fix comes first so true north has a position to take its declination from.
        fix(47.6, -122.3, 50.0)
        face(90.0)
        text("compass_heading_text", "090°")
        compose.onNodeWithText("E").assertExists()
        val declination = GeomagneticField(47.6f, -122.3f, 50f, System.currentTimeMillis()).declination
        tap("north_true")
        // Expected true heading is the magnetic 90 plus the declination, rounded and zero-padded
        // to three digits; for example, a declination of 15.4 would give 105°.
        text("compass_heading_text", String.format(Locale.US, "%03d°", (90 + declination).roundToInt()))

        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap("bearing_lock_button")
        // Locking takes the current heading, 90°, within half a degree.
        assertEquals(90f, vm.lockedBearing.value!!, 0.5f)
        settle()
        // 90° away from the lock, so no pulse.
        face(180.0)
        assertFalse(vibrator.isVibrating)
        face(93.0) // within 4° of the lock
        assertTrue(vibrator.isVibrating)
        settle()
        tap("bearing_lock_button")
        // A second press clears the lock, and facing 90° afterwards no longer pulses.
        assertNull(vm.lockedBearing.value)
        face(90.0)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun positionCopiesToClipboardAndStepsReset() {
        fix(46.5, 7.25, 1830.0)
        text("gps_coordinates_text", "46.50000, 7.25000")
        tap("copy_coordinates_button")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("46.50000, 7.25000", clip.getItemAt(0).text.toString())

        // The step counter reports a running total, and the first reading is the baseline, so 5042
        // shows 42. The reset makes 5042 the baseline, so 5050 shows 8.
        send(Sensor.TYPE_STEP_COUNTER, 5000f)
        send(Sensor.TYPE_STEP_COUNTER, 5042f)
        text("step_count_text", "42")
        tap("reset_steps_button")
        text("step_count_text", "0")
        send(Sensor.TYPE_STEP_COUNTER, 5050f)
        text("step_count_text", "8")
    }

    @Test
    fun metalDetectorMeasuresTaresSetsSensitivityAndBeeps() {
        compose.onNodeWithTag("sensor_tab_metal_detector").performClick()
        // Same field as face gives: sqrt(20² + 40²) = 44.7 µT, which the tare makes the zero.
        send(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f) // 44.7 µT
        tap("metal_tare_button")
        text("metal_delta_text", "0.0 µT")
        compose.onNodeWithTag("metal_target_banner").assertDoesNotExist()
        // Counts the tones the shadow tone generator records while the Compose main clock advances
        // one second.
        fun beepsPerSecond(): Int {
            val before = ShadowToneGenerator.getPlayedTones().size
            compose.mainClock.advanceTimeBy(1000)
            return ShadowToneGenerator.getPlayedTones().size - before
        }
        assertEquals(0, beepsPerSecond())

        send(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -52f) // 55.7 µT: 11 µT off, about half the 20 µT threshold
        val slow = beepsPerSecond()
        send(Sensor.TYPE_MAGNETIC_FIELD, -60f, 0f, -100f) // 116.6 µT
        // sqrt(60² + 100²) = 116.6 µT is the new peak, and 116.6 minus the 44.7 tare is the 71.9
        // µT delta.
        text("metal_delta_text", "71.9 µT")
        text("metal_peak_text", "116.6 µT")
        compose.onNodeWithTag("metal_target_banner").assertExists()
        val fast = beepsPerSecond()
        // Beeps speed up with the delta: one to three a second at about half the threshold, seven
        // or more well above it.
        assertTrue("slow $slow, fast $fast", slow in 1..3 && fast >= 7)

        tap("metal_preset_heavy_rebar")
        assertEquals(55f, vm.sensors.metalData.value.sensitivityThresholdUt)
        tap("metal_preset_custom")
        compose.onNodeWithTag("metal_custom_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        text("metal_threshold_text", "80 µT")
        send(Sensor.TYPE_MAGNETIC_FIELD, -60f, 0f, -100f)
        // The same 71.9 µT delta now stays under the 80 µT custom threshold, so there is no target
        // banner.
        compose.onNodeWithTag("metal_target_banner").assertDoesNotExist()

        send(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f)
        tap("metal_reset_peak_button")
        // Resetting the peak takes the current reading, 44.7 µT, rather than zero.
        text("metal_peak_text", "44.7 µT")
    }

    @Test
    fun altimeterReadsPressureCalibratesToGpsResetsAndWarnsOfStorms() {
        compose.onNodeWithTag("sensor_tab_altimeter_barometer").performClick()
        send(Sensor.TYPE_PRESSURE, 1001.3f)
        // The barometer alone reads 1001.3 hPa as 100 m.
        text("altitude_text", "100")
        text("pressure_text", "1001.3")
        text("altimeter_source_text", "Hardware Barometer")
        compose.onNodeWithTag("storm_warning_card").assertDoesNotExist()

        fix(46.5, 7.25, 300.0)
        // Calibration takes the GPS altitude of 300 m as the current one.
        tap("calibrate_gps_button")
        text("altitude_text", "300")
        text("altimeter_source_text", "Calibrated Barometer")
        tap("altimeter_reset_button")
        // Reset drops the calibration, returning to the plain barometric 100 m.
        text("altitude_text", "100")
        text("altimeter_source_text", "Hardware Barometer")

        // Below 995 hPa SurvivalSensors calls a storm.
        send(Sensor.TYPE_PRESSURE, 990f)
        compose.onNodeWithTag("storm_warning_card").assertExists()
        text("weather_forecast_text", "Severe Low: Storm Alert!")
    }

    @Test
    fun heartRateScanReadsCameraFramesStopsAndSimulates() {
        compose.onNodeWithTag("sensor_tab_biometric_exertion").performClick()
        tap("pulse_scan_button")
        compose.onNodeWithText("STOP PULSE SCAN").assertExists()
        // There is no camera to bind here: the screen says so and the scan goes on, the frames
        // CameraX would deliver going straight to the analyzer (120 BPM).
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("camera_error_text").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(ExertionZone.CALIBRATING, vm.heartRateAnalyzer.state.value.zone)

        val start = System.currentTimeMillis()
        // Feeds frames straight to the analyzer for up to 8 s of real time until it reports a
        // rate. fakeFrame's first argument swings by 20 around 120 with a 500 ms period, two
        // cycles a second, which matches 120 BPM. A frame arrives about every 30 ms.
        while (vm.heartRateAnalyzer.state.value.bpm == 0 && System.currentTimeMillis() - start < 8000) {
            val t = System.currentTimeMillis() - start
            vm.heartRateAnalyzer.analyze(fakeFrame(120 + (20 * sin(2 * PI * t / 500.0)).toInt(), v = 180))
            Thread.sleep(30)
        }
        compose.waitForIdle()
        val bpm = vm.heartRateAnalyzer.state.value.bpm
        // Within 10 of 120 BPM, and the screen shows the same number.
        assertEquals(120.0, bpm.toDouble(), 10.0)
        text("heart_bpm_text", "$bpm")
        // About 120 BPM falls in the AEROBIC zone.
        text("heart_zone_text", "AEROBIC")
        text("heart_finger_text", "FINGER DETECTED")
        assertTrue(vm.heartRateAnalyzer.state.value.scanProgress > 0f)

        tap("pulse_scan_button")
        compose.onNodeWithText("START PULSE SCAN").assertExists()
        text("heart_bpm_text", "--")

        tap("simulation_toggle_button")
        // Simulation mode produces a rate of 71 to 77 within 3 s, with no frames fed.
        compose.waitUntil(3_000) { vm.heartRateAnalyzer.state.value.bpm in 71..77 }
        text("heart_finger_text", "SIMULATED SIGNAL")
        tap("simulation_toggle_button")
        assertFalse(vm.heartRateAnalyzer.state.value.isSimulationMode)
    }
}
