/*
 * Drives the rescue tab of MainActivity through Compose semantics on Robolectric. It checks the
 * topographic map's pixels, waypoints, the breadcrumb trail, the distress SMS and the satellite
 * report. Three ordered rules run before each test: the device rule, then AppLaunchRule, then the
 * activity launch, so GPS and both sensors are in place before the activity starts. Tests feed
 * positions through gpsFix and sensor readings through the shadow SensorManager, then wait on the
 * UI. Outgoing SMS are read from the application's queue of started activities.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.example.AppLaunchRule
import com.example.MainActivity
import com.example.continueTrial
import com.example.location.TerrainProfile
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// A tall screen keeps the whole tab on screen; the default width keeps dialog text fields settling.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RescueTabTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use fetches the shadow of the application's LocationManager anew; the
     * device rule and gpsFix both go through it.
     */
    private val location get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val sensorManager get() = app.getSystemService(SensorManager::class.java)
    /**
     * Both are set only in the device rule's before, which runs ahead of every test; the satellite
     * test sends its compass readings through them.
     */
    private lateinit var accelerometer: Sensor
    private lateinit var magnetometer: Sensor

    // Before the view model starts: GPS on and allowed, and a compass from accelerometer and
    // magnetometer.
    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // Registering with the shadow SensorManager lets the app find the sensor, and the kept
            // instance is what events are later sent from.
            accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensorManager).addSensor(it) }
            magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also { shadowOf(sensorManager).addSensor(it) }
        }
    }

    @get:Rule(order = 1)
    val launch = AppLaunchRule()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Most tests start here: the compose rule's continueTrial, then the rescue map navigation
     * item. The distress SMS test does the first step itself and reaches this tab later.
     */
    private fun openRescue() {
        rule.continueTrial()
        rule.onNodeWithTag("nav_rescue_map").performClick()
    }

    // Fixes at least 15 s apart in location time, or the low-rate GPS request drops the later one.
    private fun gpsFix(lat: Double = 46.5, lon: Double = 7.25, atSeconds: Long = 0) {
        location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Location time comes from atSeconds: the breadcrumb test's second fix at 20 gives
            // 20_000_000_000 ns, 20 s after the default 0 and past the 15 s spacing.
            elapsedRealtimeNanos = atSeconds * 1_000_000_000
            latitude = lat
            longitude = lon
            altitude = 1830.0
            accuracy = 6f
        })
        rule.waitForIdle()
    }

    /**
     * Polls the whole semantics tree for up to 10 s until some node's text contains text, so a
     * match on part of a line counts.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns the Intent that action starts: the loop first empties the queue of earlier started
     * activities, so the one read afterwards is the one action caused.
     */
    private fun started(action: () -> Unit): Intent {
        while (shadowOf(app).nextStartedActivity != null) Unit
        action()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Draws the whole decor view into an ARGB bitmap and returns the pixels inside the topo_map
     * node's window bounds, row by row. Real pixels depend on the native graphics mode set on the
     * class.
     */
    private fun mapPixels(): List<Int> {
        rule.waitForIdle()
        val b = rule.onNodeWithTag("topo_map").fetchSemanticsNode().boundsInWindow
        val root = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val px = IntArray(b.width.toInt() * b.height.toInt())
        bmp.getPixels(px, 0, b.width.toInt(), b.left.toInt(), b.top.toInt(), b.width.toInt(), b.height.toInt())
        return px.toList()
    }

    @Test
    fun mapDrawsContoursPerTerrainAndFollowsZoomAndPan() {
        openRescue()
        // Selects each terrain in turn by its lower-cased name tag and snapshots the map, so the
        // list follows TerrainProfile's declaration order.
        val shots = TerrainProfile.entries.map {
            rule.onNodeWithTag("terrain_${it.name.lowercase()}").performClick()
            mapPixels()
        }
        // Amber contour strokes are drawn, and each terrain has its own shape.
        shots.forEach { shot -> assertTrue(shot.count { Color(it).red > 0.4f && Color(it).blue < 0.2f } > 1000) }
        // Exactly three distinct images among the snapshots; two terrains drawn alike would lower
        // the count.
        assertEquals(3, shots.toSet().size)

        val map = rule.onNodeWithTag("topo_map")
        // Two fingers start 20 px either side of the centre and spread to 80 px, which zooms in;
        // the scale label then no longer reads 1.0x. The result is compared with the last
        // snapshot, whose terrain is still selected.
        map.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(80f, 0f), center + Offset(20f, 0f), center + Offset(80f, 0f)) }
        rule.onNodeWithText("contours · 1.0x", substring = true).assertDoesNotExist()
        val zoomed = mapPixels()
        assertTrue(zoomed != shots.last())
        map.performTouchInput { swipe(center, center + Offset(90f, 60f)) }
        assertTrue(mapPixels() != zoomed)
    }

    @Test
    fun waypointsAreAddedNewestFirstAndDeleted() {
        openRescue()
        gpsFix()
        fun add(title: String, category: String) {
            rule.onNodeWithTag("add_waypoint_button").performClick()
            // An empty title leaves the field untouched; the last add uses this to get a generated
            // name.
            if (title.isNotEmpty()) rule.onNodeWithTag("waypoint_title_field").performTextInput(title)
            rule.onNodeWithTag("waypoint_category_$category").performClick()
            rule.onNodeWithTag("save_waypoint_button").performClick()
        }
        add("Spring", "water")
        waitForText("Spring")
        add("Cave", "shelter")
        waitForText("Cave")
        val items = rule.onAllNodesWithTag("waypoint_item")
        // Newest first: Cave, added second, is row 0. Its line shows the upper-cased category,
        // both coordinates to five decimals and the fix's altitude.
        items[0].assert(hasAnyDescendant(hasText("SHELTER · 46.50000, 7.25000 · 1830 m")))
        items[1].assert(hasAnyDescendant(hasText("WATER · 46.50000, 7.25000 · 1830 m")))

        rule.onNodeWithContentDescription("Delete Spring").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Spring")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Cave").assertExists()

        add("", "hazard")
        waitForText("Waypoint #")
    }

    @Test
    fun breadcrumbsNeedAFixAndTheTrailClears() {
        openRescue()
        rule.onNodeWithTag("record_breadcrumb_button").performClick()
        gpsFix(46.5, 7.25)
        rule.onNodeWithTag("record_breadcrumb_button").performClick()
        waitForText("1 POINTS RECORDED")
        // 20 s after the first fix, so the low-rate request keeps it as the second point.
        gpsFix(46.501, 7.252, atSeconds = 20)
        rule.onNodeWithTag("record_breadcrumb_button").performClick()
        waitForText("2 POINTS RECORDED")
        // The fix-less press left nothing: the trail starts at the first fix.
        rule.onNodeWithText("START 46.50000, 7.25000").assertExists()
        rule.onNodeWithText("LAST  46.50100, 7.25200").assertExists()

        rule.onNodeWithTag("clear_trail_button").performClick()
        waitForText("0 POINTS RECORDED")
    }

    @Test
    fun distressSmsCarriesThePositionAndIsLogged() {
        rule.continueTrial()
        gpsFix()
        rule.onNodeWithTag("nav_first_aid").performClick()
        rule.onNodeWithText("112/911").performClick()
        // started returns the intent the dispatch button fires: its data is smsto: with no number,
        // and the text is in the sms_body extra.
        val sms = started { rule.onNodeWithText("SMS DISPATCH").performClick() }
        assertEquals("smsto:", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.startsWith("SOS! EMERGENCY - NEED RESCUE. LAT 46.50000, LON 7.25000"))
        rule.onNodeWithContentDescription("Close").performClick()

        rule.onNodeWithTag("nav_rescue_map").performClick()
        // Back on the rescue tab the log lists one entry, with its channel label and the same body
        // as the SMS.
        waitForText("RESCUE LOG (1)")
        rule.onNodeWithText("SMS/SATELLITE").assertExists()
        rule.onNodeWithText(sms.getStringExtra("sms_body")!!).assertExists()
    }

    @Test
    fun satelliteAlignsFromTheCompassAndTransmitsTheReport() {
        openRescue()
        gpsFix()
        rule.onNodeWithTag("open_satellite_button").performClick()
        waitForText("NO SIGNAL")

        // Phone top edge toward azimuth 142°, tilted up 52°: onto the satellite.
        fun send(sensor: Sensor, vararg values: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build()
        )
        send(accelerometer, 0f, 7.7304f, 6.0396f)
        send(magnetometer, -12.3132f, -41.2234f, -12.2072f)
        waitForText("LOCKED ON IRIDIUM-NEXT #142")

        rule.onNodeWithTag("emergency_lost_stranded").performClick()
        // Two presses bring the party size to the P:3 of the expected header.
        rule.onNodeWithTag("party_size_plus").performClick()
        rule.onNodeWithTag("party_size_plus").performClick()
        rule.onNodeWithTag("can_walk_switch").performClick()
        rule.onNodeWithTag("distress_notes_field").performTextInput("Ankle sprain near creek")
        val head = "SOS:STRAND|P:3|INJ:1|WLK:Y|SUP:2D|LOC:46.50000,7.25000|ALT:1830m"
        // The header is on screen before sending; LOC carries the fix to five decimals and ALT its
        // altitude.
        rule.onNodeWithText(head, substring = true).assertExists()

        // Empties the started-activity queue, so the intent read after the burst is the report
        // SMS.
        while (shadowOf(app).nextStartedActivity != null) Unit
        rule.onNodeWithTag("transmit_satellite_button").performClick()
        rule.onNodeWithText("15% · MODULATING 3GPP REL-17 SBD BURST...").assertExists()
        // Advances the main looper by 3 s, enough for the burst to reach 100% and be acknowledged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.onNodeWithText("100% · BURST ACKNOWLEDGED BY ORBITAL RELAY GATEWAY").assertExists()
        rule.onNodeWithTag("dispatch_confirmation").assertExists()
        val sms = shadowOf(app).nextStartedActivity
        assertEquals("smsto:112", sms.dataString)
        val body = sms.getStringExtra("sms_body")!!
        // The body is the header, then the notes after a space, bar and space; body doubles as the
        // failure message.
        assertTrue(body, body.startsWith(head) && body.endsWith(" | Ankle sprain near creek"))

        rule.onNodeWithTag("nav_rescue_map").performClick()
        // The log entry is labelled with the satellite channel and holds the same body.
        waitForText("3GPP_NTN_SATELLITE")
        rule.onNodeWithText(body).assertExists()
    }
}
