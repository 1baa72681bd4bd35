/*
 * Replaces Robolectric's LocationManager shadow in tests that list it in @Config. A location
 * update request made without the fine location permission then throws SecurityException, as on a
 * device. With the permission granted, the request goes on to the normal shadow, which records the
 * listener.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * The platform refuses location updates to an app without the location permission; Robolectric's
 * own LocationManager shadow does not check, so this one does, for the request the app makes.
 */
@Implements(LocationManager::class)
class LocationPermissionShadow : ShadowLocationManager() {
    @Implementation
    override fun requestLocationUpdates(provider: String, minTime: Long, minDistance: Float, listener: LocationListener, looper: Looper?) {
        val app = RuntimeEnvironment.getApplication()
        // Only ACCESS_FINE_LOCATION is checked, so an app holding only coarse location is refused
        // too.
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("\"$provider\" location provider requires ACCESS_FINE_LOCATION permission.")
        }
        super.requestLocationUpdates(provider, minTime, minDistance, listener, looper)
    }
}
