/*
 * Feeds a simulated GPS location through Robolectric's LocationManager shadow into
 * RescueLocationManager. It checks the gpsState flow, the distress message and the SMS intent
 * built from that location. It then turns the provider off and checks that the state follows and
 * that the GPS prompt opens the location settings.
 */
package com.example.location

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RescueLocationManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun gpsFixReachesStateAndDistressSms() {
        // The permission and the enabled provider are in place before startLocationUpdates, so the
        // registration happens with both available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val platform = shadowOf(app.getSystemService(LocationManager::class.java))
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val rescue = RescueLocationManager(app)
        rescue.startLocationUpdates(highPrecision = true)

        platform.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.5
            longitude = 7.25
            altitude = 1830.0
            accuracy = 6f
        })
        // Idling the main looper delivers the queued location callback before gpsState is read.
        shadowOf(Looper.getMainLooper()).idle()
        val gps = rescue.gpsState.value
        assertTrue(gps.hasFix && gps.isGpsEnabled)
        assertEquals(46.5, gps.latitude, 1e-9)

        val message = rescue.buildDistressBroadcastMessage()
        // 46.5 and 7.25 print with five decimals, altitude 1830.0 prints as whole metres, and
        // accuracy 6f prints as ±6m.
        assertTrue(message, message.contains("LAT 46.50000, LON 7.25000 | ALT 1830m | ACC ±6m"))
        rescue.dispatchSmsBroadcast(message)
        // nextStartedActivity pops the intent that dispatchSmsBroadcast started, an smsto SENDTO
        // carrying the message as sms_body.
        val sms = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto", sms.data?.scheme)
        assertEquals(message, sms.getStringExtra("sms_body"))

        // GPS switched off: the state follows and the prompt opens the location settings.
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Idle the looper again so the provider change reaches gpsState.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(rescue.gpsState.value.isGpsEnabled)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        rescue.checkAndPromptGps(activity)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        rescue.stopLocationUpdates()
    }
}
