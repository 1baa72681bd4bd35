/*
 * Tests the Speedometer tool against Robolectric's LocationManager shadow. The first test counts
 * GPS listeners before and after granting fine location, expecting exactly one more than the app's
 * own. The second test sends two fixes and, for each SpeedUnit, checks the current speed, the
 * maximum and the trip distance in that unit, then resets the trip. fix stamps each location with
 * a larger elapsed-realtime, so the fixes are ordered and spaced.
 */
package com.example.ui.tools

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.AppLaunchRule
import com.example.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The host's default screen, 320×470 dp: the lower controls are scrolled to.
@RunWith(RobolectricTestRunner::class)
class SpeedometerToolTest {

    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up again on each use from the current activity.
     */
    private val locationManager get() = rule.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun gpsListeners() = shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size

    /**
     * JUnit makes a new instance per test, so fix numbering restarts at 1 in each test.
     */
    private var fixes = 0

    private fun fix(lat: Double, speed: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = 10.0
        this.speed = speed
        // The listener asked for 1 s between fixes, so each fix comes 2 s after the last
        elapsedRealtimeNanos = 2_000_000_000L * ++fixes
    }

    @Test
    fun enableGpsAsksForLocationAndStartsUpdatesOnceGranted() {
        rule.openTool("Speedometer")
        val appListeners = gpsListeners() // the app's own low-rate updates
        rule.onNodeWithText("ENABLE GPS").performClick()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), rule.answerPermissions(allow = true))
        rule.waitForIdle()

        rule.onNodeWithText("ENABLE GPS").assertDoesNotExist()
        // The baseline is taken after the tool opens, so only the listener added by ENABLE GPS is
        // counted.
        assertEquals(appListeners + 1, gpsListeners())
    }

    @Test
    fun gpsFixesGiveSpeedMaxAndTripInEveryUnitAndResetTripClearsThem() {
        rule.openTool("Speedometer", allowAtStart = true)
        rule.waitForIdle()
        val first = fix(45.0, 20f)
        val second = fix(45.01, 10f)
        shadowOf(locationManager).simulateLocation(first)
        shadowOf(locationManager).simulateLocation(second)
        // The expected trip comes from the platform's own distanceTo between fixes 0.01° of
        // latitude apart, rather than a fixed number.
        val meters = first.distanceTo(second)

        for (unit in SpeedUnit.entries) {
            // A unit label may also appear in readouts, so the clickable node with that label is
            // the one tapped.
            rule.onNode(hasText(unit.label) and hasClickAction()).performScrollTo().performClick()
            // Current speed is the last fix's 10 m/s and the maximum is the first fix's 20 m/s,
            // each scaled by multiplierFromMps; the trip is scaled by distMultiplierFromMeters.
            rule.onNodeWithText("%.1f".format(10f * unit.multiplierFromMps)).assertExists()
            rule.onNodeWithText("%.1f %s".format(20f * unit.multiplierFromMps, unit.label)).assertIsDisplayed()
            rule.onNodeWithText("%.2f %s".format(meters * unit.distMultiplierFromMeters, unit.distLabel)).assertIsDisplayed()
        }

        rule.onNodeWithContentDescription("Reset Trip").performScrollTo().performClick()
        // The fix after a reset starts a new leg, so the distance back to the old fix is not added
        shadowOf(locationManager).simulateLocation(fix(45.02, 5f))
        // The new fix's 5 m/s shows with the M/S label, and the trip reads 0.00 m because reset
        // cleared it.
        rule.onNodeWithText("%.1f M/S".format(5f)).assertExists()
        rule.onNodeWithText("%.2f m".format(0f)).assertExists()
    }
}
