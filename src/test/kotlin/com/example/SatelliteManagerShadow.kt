package com.example

import org.robolectric.annotation.Implements

/**
 * Robolectric's own SatelliteManager shadow names SDK 36 classes that the SDK 35 jar lacks, so
 * loading SatelliteManager (SatelliteSosManager.isHardwareSatelliteSupported) fails with
 * NoClassDefFoundError. This empty shadow, listed in robolectric.properties, replaces it: the
 * platform class then loads as it is.
 */
@Implements(className = "android.telephony.satellite.SatelliteManager", isInAndroidSdk = false)
class SatelliteManagerShadow
