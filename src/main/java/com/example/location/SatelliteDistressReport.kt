/*
 * Immutable distress details, with defaults, that the manager stores and encodes into outgoing SOS
 * messages.
 */
package com.example.location

data class SatelliteDistressReport(
    val emergencyType: SatelliteEmergencyType = SatelliteEmergencyType.MEDICAL_TRAUMA,
    val partySize: Int = 1,
    val injuredCount: Int = 1,
    val canWalk: Boolean = false,
    val suppliesRemainingDays: Int = 2,
    val additionalNotes: String = ""
)
