/*
 * Tracks the device's GPS position and publishes it as a GpsCoordinateState flow, sends the user
 * to the location settings when GPS is off, and formats an SOS text from the latest state. The
 * platform calls the listener with fixes and provider changes; both paths copy the current state
 * and replace it, so gpsState always holds one merged snapshot. startLocationUpdates must be
 * called before any fix arrives. If it is refused for lack of permission, the requested precision
 * is kept and the next refreshGpsStatus retries once the permission is granted;
 * stopLocationUpdates unregisters the listener.
 */
package com.example.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * GPS position through the platform LocationManager, the GPS on/off prompt and the SMS distress
 * message built from the last fix.
 */
class RescueLocationManager(private val context: Context) {

    /**
     * Null when the service is unavailable; every use then does nothing, and isGpsEnabled reports
     * false.
     */
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    private val _gpsState = MutableStateFlow(GpsCoordinateState())
    val gpsState: StateFlow<GpsCoordinateState> = _gpsState.asStateFlow()

    /**
     * Read from the platform on every access rather than cached, so it reflects the switch at the
     * moment of the call.
     */
    val isGpsEnabled: Boolean
        get() = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Copying keeps the other fields; hasFix turns true with the first location and
            // nothing here resets it.
            _gpsState.value = _gpsState.value.copy(
                latitude = location.latitude,
                longitude = location.longitude,
                altitudeMeters = location.altitude,
                accuracyMeters = location.accuracy,
                hasFix = true,
                isGpsEnabled = isGpsEnabled
            )
        }

        // Both provider callbacks go through refreshGpsStatus, which also retries a refused
        // registration.
        override fun onProviderEnabled(provider: String) = refreshGpsStatus()

        override fun onProviderDisabled(provider: String) = refreshGpsStatus()
    }

    // The precision of a registration refused for want of the permission, until it is made.
    private var refusedHighPrecision: Boolean? = null

    /**
     * Runs after the fields above are initialized and must stay below them, since refreshGpsStatus
     * reads _gpsState and refusedHighPrecision.
     */
    init {
        refreshGpsStatus()
    }

    /** Also makes a registration that was refused, once the location permission is granted. */
    fun refreshGpsStatus() {
        // Retries only when an earlier request was refused and the fine location permission now
        // holds.
        refusedHighPrecision?.let {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            ) startLocationUpdates(it)
        }
        _gpsState.value = _gpsState.value.copy(isGpsEnabled = isGpsEnabled)
    }

    /** Opens the location settings when GPS is off. */
    fun checkAndPromptGps(activity: Activity) {
        // Refreshes first so the published state matches the check that follows.
        refreshGpsStatus()
        if (!isGpsEnabled) openLocationSettings(activity)
    }

    fun openLocationSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /**
     * (Re)registers for GPS updates: every 2 s in high precision, every 15 s otherwise. Without
     * the location permission nothing is registered until refreshGpsStatus finds it granted.
     */
    fun startLocationUpdates(highPrecision: Boolean) {
        val lm = locationManager ?: return
        // Drops any earlier registration so that, after a precision switch, only the new interval
        // applies.
        lm.removeUpdates(listener)
        // Cleared before the attempt; it is set again only if this request throws.
        refusedHighPrecision = null
        // High precision asks for an update every 2000 ms or 1 m of movement; otherwise every
        // 15000 ms or 10 m.
        val intervalMs = if (highPrecision) 2000L else 15000L
        val minDistanceM = if (highPrecision) 1f else 10f
        try {
            // Callbacks are delivered on the main looper, so state updates happen on the main
            // thread.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, minDistanceM, listener, Looper.getMainLooper())
            // Feeds the cached last fix through the listener so a position shows before the first
            // new update.
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { listener.onLocationChanged(it) }
        } catch (e: SecurityException) {
            // Remembers the precision that was asked for, so refreshGpsStatus can repeat this call
            // with it.
            refusedHighPrecision = highPrecision
            Log.w("RescueLocationManager", "Location permission missing", e)
        }
        refreshGpsStatus()
    }

    fun stopLocationUpdates() {
        locationManager?.removeUpdates(listener)
    }

    /** SOS text with position, altitude, accuracy and UTC time of sending. */
    fun buildDistressBroadcastMessage(): String {
        val gps = _gpsState.value
        // A fixed pattern with a literal Z in the UTC zone, formatted in Locale.US, so the time
        // reads the same on every device.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        // Locale.US keeps dots as decimal separators. Latitude 46.5, longitude 7.25, altitude
        // 1234.6 and accuracy 4.4 give "LAT 46.50000, LON 7.25000 | ALT 1235m | ACC ±4m".
        val position = if (gps.hasFix) {
            String.format(
                Locale.US, "LAT %.5f, LON %.5f | ALT %dm | ACC ±%dm",
                gps.latitude, gps.longitude, gps.altitudeMeters.roundToInt(), gps.accuracyMeters.roundToInt()
            )
        } else {
            "POSITION UNKNOWN (NO GPS FIX)"
        }
        return "SOS! EMERGENCY - NEED RESCUE. $position | TIME $time"
    }

    /** Hands the message to the SMS app, falling back to a share chooser. */
    fun dispatchSmsBroadcast(message: String) = sendSmsOrShare(context, "", message, "Broadcast SOS Message")
}

/**
 * Hands [message] to the SMS app, addressed to [number] (empty: the user picks), falling back to a
 * plain-text share chooser titled [chooserTitle] when no app handles the SMS intent.
 */
internal fun sendSmsOrShare(context: Context, number: String, message: String, chooserTitle: String) {
    // With an empty number the smsto: URI opens a message with no recipient, which
    // dispatchSmsBroadcast relies on.
    val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
        // NEW_TASK is required because the context may not be an Activity.
        data = Uri.parse("smsto:$number")
        // The sms_body extra carries the prefilled text into the messaging app.
        putExtra("sms_body", message)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        // Any failure to launch, such as no app handling smsto:, falls through to the plain-text
        // share path below.
        context.startActivity(smsIntent)
    } catch (e: Exception) {
        val fallbackIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The chooser is a new intent and needs NEW_TASK itself for the same reason.
        context.startActivity(Intent.createChooser(fallbackIntent, chooserTitle).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
