/*
 * Drives the light suite and power tab of MainActivity on Robolectric. It covers the torch's power
 * button, strobe, SOS and strength, the screen lantern, the siren with its synced torch, the
 * battery readout, power profiles, auto-off and proximity toggling. AppLaunchRule runs first, then
 * the device rule adds rear camera 0 with a 10-level flash and a proximity sensor, and only then
 * is the activity launched. Torch state is read from the camera manager shadow, whose subclass
 * here also records the strength level asked for. Timing checks poll that state in real time.
 */
package com.example.ui.screens

import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioTrack
import android.os.BatteryManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.AppLaunchRule
import com.example.MainActivity
import com.example.continueTrial
import com.example.hardware.BatteryOptimizer
import com.example.hardware.SirenMode
import com.example.hardware.TorchMode
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowSensor

/** Robolectric has no torch strength levels; this records the level the app asks for. */
@Implements(CameraManager::class)
class ShadowStrengthCameraManager : ShadowCameraManager() {
    /**
     * Stands in for CameraManager's method of that name: it records the level and marks the torch
     * on, so getTorchMode reads it as lit.
     */
    @Implementation
    protected fun turnOnTorchWithStrengthLevel(cameraId: String, level: Int) {
        lastLevel = level
        setTorchMode(cameraId, true)
    }

    /**
     * Static, so it keeps its value from one test to the next; only turnOnTorchWithStrengthLevel
     * writes it.
     */
    companion object { var lastLevel = 0 }
}

/**
 * The Config swaps this subclass in for the stock CameraManager shadow in every test of the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStrengthCameraManager::class])
class TorchTabTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // A trial started earlier with the licence server out of reach; before the activity (and its
    // view model) starts, a rear camera with a 10-level flash and a proximity sensor.
    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val device = object : ExternalResource() {
        override fun before() {
            val rear = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(rear).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            // Ten levels give the 1..10 range that the brightness test maps 0.3 onto.
            shadowOf(rear).set(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL, 10)
            shadowOf(cameras).addCamera("0", rear)
            // Camera 0 starts with its torch recorded as off, so torchLit reads false before
            // anything is tapped.
            cameras.setTorchMode("0", false)
            val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
            // 5 is the far value the hand-wave sends after a near 0.
            shadowOf(proximity).setMaximumRange(5f)
            shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(proximity)
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun continueTrial() = compose.continueTrial()

    private val vm get() = compose.activity.viewModel

    private val cameras get() = app.getSystemService(CameraManager::class.java)!!

    private fun torchLit() = shadowOf(cameras).getTorchMode("0")

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) { condition() }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    private fun slide(tag: String, value: Float) =
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /** Times between the torch's next [count] changes, the first (partial) one left out. */
    private fun flashTimesMs(count: Int): List<Long> {
        // Polls the torch about every millisecond of real time and records the milliseconds
        // between changes until it has count + 1 gaps. The first gap starts mid-phase and is
        // dropped, so flashTimesMs(3) returns three full phases.
        var lit = torchLit()
        var since = System.nanoTime()
        val gaps = mutableListOf<Long>()
        while (gaps.size <= count) {
            if (torchLit() != lit) {
                lit = !lit
                gaps += (System.nanoTime() - since) / 1_000_000
                since = System.nanoTime()
            }
            Thread.sleep(1)
        }
        return gaps.drop(1)
    }

    @Test
    fun powerButtonTurnsTorchOnAndOff() {
        tap("torch_power_button")
        waitFor { torchLit() }
        compose.onNodeWithText("TORCH CONSTANT ACTIVE").assertExists()
        tap("torch_power_button")
        waitFor { !torchLit() }
        compose.onNodeWithText("TORCH STANDBY").assertExists()
    }

    @Test
    fun strobeFlashesAtTheChosenRate() {
        slide("strobe_frequency_slider", 4f)
        tap("torch_mode_strobe")
        assertEquals(TorchMode.STROBE, vm.flashlight.torchMode.value)
        // 4 Hz: 125 ms on, 125 ms off (the default 10 Hz would give 50 ms).
        assertTrue(flashTimesMs(3).all { it >= 110 })
        tap("torch_mode_strobe")
        waitFor { !torchLit() }
    }

    @Test
    fun sosSignalsDotsAndDashes() {
        tap("torch_mode_sos")
        compose.onNodeWithText("TORCH SOS ACTIVE").assertExists()
        // Dots and their gaps are 180 ms, the first dash 540 ms (letter gaps 720 ms).
        val times = flashTimesMs(6)
        // Among six gaps, at least one must fall in the dot range and one in the dash range.
        assertTrue(times.any { it in 150..400 } && times.any { it in 480..690 })
        tap("torch_mode_sos")
        waitFor { !torchLit() }
    }

    @Test
    fun brightnessSliderSetsTorchStrength() {
        tap("torch_power_button")
        waitFor { torchLit() }
        slide("torch_brightness_slider", 0.3f)
        // 1 + 0.3 * (10 - 1) = 3.7, level 3 of 10
        waitFor { ShadowStrengthCameraManager.lastLevel == 3 }
        // The label shows the slider position as a percentage, not the strength level.
        compose.onNodeWithText("LED Intensity 30%").assertExists()
    }

    @Test
    fun lanternOpensInChosenColourDimsAndCloses() {
        tap("lantern_cyan_high_vis")
        compose.onNodeWithTag("screen_lantern_overlay").assertExists()
        // The lantern opens at full brightness.
        compose.onNodeWithText("Glacier Cyan · 100%").assertExists()
        slide("lantern_brightness_slider", 0.4f)
        compose.onNodeWithText("Glacier Cyan · 40%").assertExists()
        // The view model holds the lantern brightness as a 0..1 fraction.
        assertEquals(0.4f, vm.screenLantern.value.brightness, 0.01f)
        compose.onNodeWithTag("close_lantern_button").performClick()
        compose.onNodeWithTag("screen_lantern_overlay").assertDoesNotExist()
        assertFalse(vm.screenLantern.value.isActive)
    }

    @Test
    fun sirenModesSoundWithSyncedTorchAndSilenceStopsBoth() {
        // A concurrent set, because the listener may be called off the test thread; each
        // AudioTrack that writes data is counted once.
        val playing = ConcurrentHashMap.newKeySet<AudioTrack>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, _, _ -> playing += track }
        ShadowAudioTrack.addAudioDataListener(listener)
        tap("open_siren_button")
        // Each mode must make a new AudioTrack write data, since a track already in the set does
        // not raise its size.
        listOf(SirenMode.AIR_RAID_WAIL, SirenMode.ALPINE_WHISTLE, SirenMode.HIGH_PITCH_DETERRENT, SirenMode.MORSE_SOS_TONE).forEach { mode ->
            val before = playing.size
            tap("siren_mode_${mode.name.lowercase()}")
            assertEquals(mode, vm.siren.sirenMode.value)
            waitFor { playing.size > before }
            compose.onNodeWithText("ACOUSTIC DISTRESS SIREN ACTIVE").assertExists()
        }
        // Sync is on by default: the Morse tone goes with the torch SOS.
        assertEquals(TorchMode.SOS, vm.flashlight.torchMode.value)
        waitFor { torchLit() }
        compose.onNodeWithText("SILENCE ALL ALARMS").performScrollTo().performClick()
        // One press silences the siren and also turns the torch off.
        assertEquals(SirenMode.OFF, vm.siren.sirenMode.value)
        assertEquals(TorchMode.OFF, vm.flashlight.torchMode.value)
        waitFor { !torchLit() }
        compose.onNodeWithText("ACOUSTIC SIREN STANDBY").assertExists()

        // A pattern started with sync on and stopped from its card after sync is turned off ends
        // the strobe it started.
        tap("siren_mode_air_raid_wail")
        assertEquals(TorchMode.STROBE, vm.flashlight.torchMode.value)
        // Turns sync off while the wail's strobe is still running.
        tap("sync_strobe_switch")
        tap("siren_mode_air_raid_wail")
        assertEquals(SirenMode.OFF, vm.siren.sirenMode.value)
        assertEquals(TorchMode.OFF, vm.flashlight.torchMode.value)
        // The listener was added through a static method, so it is removed before the next test.
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    @Test
    fun powerTabShowsBatteryBroadcast() {
        tap("open_power_button")
        // A sticky broadcast, so a receiver registered for it afterwards still gets this battery
        // state.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3870)
        )
        compose.onNodeWithTag("battery_percent_text").assertTextEquals("42%")
        // Temperature comes in tenths of a degree: 312 is 31.2 °C, and 31.2 × 9 / 5 + 32 = 88.16,
        // shown as 88.2 °F.
        compose.onNodeWithText("31.2 °C / 88.2 °F").assertExists()
        compose.onNodeWithText("3870 mV").assertExists()
    }

    @Test
    fun powerProfileSetsWindowBrightnessAndExtremeNightVision() {
        tap("open_power_button")
        tap("power_profile_tactical_patrol")
        // Profiles write the activity window's screen brightness: 0.4 for tactical patrol, and
        // 0.05 for extreme survival, which also turns night vision on.
        assertEquals(0.4f, compose.activity.window.attributes.screenBrightness)
        assertFalse(vm.nightVisionMode.value)
        tap("power_profile_extreme_survival")
        assertEquals(0.05f, compose.activity.window.attributes.screenBrightness)
        assertTrue(vm.nightVisionMode.value)
    }

    @Test
    fun autoOffTimerTurnsLitTorchOff() {
        // The countdown runs on the optimizer's own scope; a virtual clock lets five minutes pass.
        val clock = StandardTestDispatcher()
        // Replaces the optimizer's private scope field with one on a StandardTestDispatcher before
        // the timer is chosen. The countdown is then launched on the virtual clock and runs only
        // when its scheduler advances.
        BatteryOptimizer::class.java.getDeclaredField("scope").apply { isAccessible = true }
            .set(vm.batteryOptimizer, CoroutineScope(clock))
        tap("open_power_button")
        tap("auto_off_five_min")
        compose.onNodeWithTag("nav_light_suite").performClick()
        tap("torch_power_button")
        waitFor { torchLit() }
        compose.waitForIdle()
        // 299 s is one second short of five minutes, so the torch must still be lit.
        clock.scheduler.advanceTimeBy(299_000)
        clock.scheduler.runCurrent()
        assertTrue(torchLit())
        // The final second reaches 300 s; runCurrent runs what is due then, and the torch goes
        // off.
        clock.scheduler.advanceTimeBy(1_000)
        clock.scheduler.runCurrent()
        waitFor { !torchLit() }
        assertEquals(TorchMode.OFF, vm.flashlight.torchMode.value)
    }

    @Test
    fun handWaveOverProximitySensorTogglesTorch() {
        tap("open_power_button")
        val sensors = app.getSystemService(SensorManager::class.java)!!
        val proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        fun wave() {
            // 0 is near and 5, the sensor's maximum range, is far; the two readings, 300 ms apart
            // in real time, make one wave.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(0f)).build())
            Thread.sleep(300)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(5f)).build())
        }
        wave()
        // Each wave toggles the torch: the first lights it and the second puts it out.
        waitFor { torchLit() }
        wave()
        waitFor { !torchLit() }
    }
}
