/*
 * Holds one snapshot of the satellite link: connection and signal readings, orbital position,
 * alignment state, and the progress and outcome of a payload transmission. The defaults describe a
 * disconnected, unaligned, idle link.
 */
package com.example.location

data class SatelliteTelemetry(
    val isSatelliteConnected: Boolean = false,
    val signalStrengthBars: Int = 3,
    val carrierRssiDbm: Int = -98,
    val orbitalAzimuthDeg: Float = 142f,
    val orbitalElevationDeg: Float = 52f,
    val constellationName: String = "Iridium / 3GPP Rel-17 NTN",
    val satelliteId: String = "IRIDIUM-NEXT #142 (LEO)",
    val nextPassWindowSeconds: Int = 120,
    val isAlignedWithSatellite: Boolean = false,
    val alignmentErrorDeg: Float = 15.0f,
    val isAutoAligned: Boolean = false,
    val isTransmitting: Boolean = false,
    val transmitProgress: Float = 0f,
    val transmitStepLabel: String = "",
    val lastDispatchedPayload: String? = null,
    val lastDispatchTimestamp: Long = 0L,
    val isDispatchSuccessful: Boolean = false
)
