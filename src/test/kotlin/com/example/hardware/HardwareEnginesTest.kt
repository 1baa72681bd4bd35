/*
 * Feeds synthetic input to three hardware engines and checks what they derive. Siren audio is
 * captured from ShadowAudioTrack, sensor readings go through the shadow SensorManager into
 * SurvivalSensors, and pulsing frames from fakeFrame go into HeartRateAnalyzer. The siren and
 * heart-rate checks poll until a result appears or a deadline passes.
 */
package com.example.hardware

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioTrack
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class HardwareEnginesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun sirenPlaysEachModeItsToneUntilStopped() {
        val written = ConcurrentHashMap<AudioTrack, ByteArrayOutputStream>()
        // Playback threads write here, so each track's buffer is locked while it keeps its first
        // 8192 bytes, which are 4096 16-bit samples.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
            val out = written.getOrPut(track) { ByteArrayOutputStream() }
            synchronized(out) { if (out.size() < 8192) out.write(data) }
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        val siren = AcousticDistressSynthesizer()
        val startHz = mapOf(
            SirenMode.AIR_RAID_WAIL to 500.0, SirenMode.ALPINE_WHISTLE to 1600.0,
            SirenMode.HIGH_PITCH_DETERRENT to 2800.0, SirenMode.MORSE_SOS_TONE to 850.0
        )
        for ((mode, hz) in startHz) {
            // Only a track that appeared after startSiren is measured, so audio left from the
            // previous mode is never read.
            val earlier = written.keys.toSet()
            siren.startSiren(mode)
            assertEquals(mode, siren.sirenMode.value)
            val deadline = System.currentTimeMillis() + 5000
            var pcm: ByteArray? = null
            while (pcm == null && System.currentTimeMillis() < deadline) {
                pcm = written.entries.firstOrNull { it.key !in earlier && it.value.size() >= 8192 }?.value?.toByteArray()
                Thread.sleep(5)
            }
            // Zero crossings over the first 4096 samples (93 ms at 44.1 kHz).
            val samples = ByteBuffer.wrap(pcm!!).order(ByteOrder.nativeOrder()).asShortBuffer()
            var crossings = 0
            var prev = 0
            // Counts sign changes between non-zero samples; zeros are skipped, so a sample landing
            // exactly on zero does not add a crossing.
            for (i in 0 until 4096) {
                val s = samples.get(i).toInt()
                if (s != 0) {
                    if (prev != 0 && (s > 0) != (prev > 0)) crossings++
                    prev = s
                }
            }
            // There are two crossings per cycle over 4096/44100 ≈ 0.0929 s: 500 Hz gives about 93
            // crossings, and 93 / 2 / 0.0929 ≈ 500.6, which is within the 5 % tolerance.
            assertEquals(hz, crossings / 2.0 / (4096 / 44100.0), hz * 0.05)
            siren.stop()
            assertEquals(SirenMode.OFF, siren.sirenMode.value)
        }
        siren.release()
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    @Test
    fun sensorsGiveHeadingMetalAltitudeAndSteps() {
        val manager = app.getSystemService(SensorManager::class.java)
        val types = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE, Sensor.TYPE_STEP_COUNTER)
        // Sensors are added to the shadow manager before SurvivalSensors is built, so
        // startListening can register for each of them.
        val hw = types.associateWith { ShadowSensor.newInstance(it).also { s -> shadowOf(manager).addSensor(s) } }
        val sensors = SurvivalSensors(app)
        sensors.startListening()
        fun send(type: Int, vararg values: Float) = shadowOf(manager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(hw.getValue(type)).setValues(values).build()
        )

        // Lying flat with the top edge facing east: the field's horizontal part points to the left.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        send(Sensor.TYPE_MAGNETIC_FIELD, -15f, 0f, -20f)
        assertEquals(90f, sensors.compassData.value.azimuthDegrees, 1f)
        assertEquals("E", sensors.compassData.value.cardinalDirection)

        // A weak 25 µT field, 23 µT under the starting baseline, is calibrated away without a tare.
        repeat(299) { send(Sensor.TYPE_MAGNETIC_FIELD, -15f, 0f, -20f) }
        assertEquals(1.1f, sensors.metalData.value.deltaUt, 0.5f)
        assertFalse(sensors.metalData.value.isMetalDetected)

        send(Sensor.TYPE_MAGNETIC_FIELD, -60f, 0f, -100f) // 116.6 µT near metal
        // The delta is read against the baseline calibrated during the 300 weak readings, not
        // against the starting one.
        assertEquals(89.6f, sensors.metalData.value.deltaUt, 0.5f)
        assertTrue(sensors.metalData.value.isMetalDetected)

        send(Sensor.TYPE_PRESSURE, 898.76f)
        // 898.76 hPa is the standard-atmosphere pressure at 1000 m above the 1013.25 hPa sea-level
        // reference.
        assertEquals(1000f, sensors.barometerData.value.altitudeMeters, 5f)
        assertEquals(AltimeterSource.HARDWARE_BAROMETER, sensors.barometerData.value.source)

        // A reset before the first counter event must not count the steps since boot.
        sensors.resetStepCount()
        // The first counter value, 5000, becomes the base, so 5042 counts as 42 steps.
        send(Sensor.TYPE_STEP_COUNTER, 5000f)
        send(Sensor.TYPE_STEP_COUNTER, 5042f)
        assertEquals(42, sensors.stepCount.value)
        sensors.stopListening()
    }

    @Test
    fun heartRateFollowsPulsingRedFrames() {
        val analyzer = HeartRateAnalyzer()
        analyzer.startScan()
        val start = System.currentTimeMillis()
        while (analyzer.state.value.bpm == 0 && System.currentTimeMillis() - start < 8000) {
            val t = System.currentTimeMillis() - start
            // Luma swings 120 ± 20 with a 500 ms period, which is 2 beats per second or 120 BPM,
            // and V 180 makes the frame red. Frames come about every 30 ms, for up to 8 s.
            analyzer.analyze(fakeFrame(120 + (20 * sin(2 * PI * t / 500.0)).toInt(), v = 180)) // 120 BPM
            Thread.sleep(30)
        }
        assertEquals(120.0, analyzer.state.value.bpm.toDouble(), 10.0)
        assertEquals(ExertionZone.AEROBIC, analyzer.state.value.zone)
        analyzer.stopScan()
    }
}
