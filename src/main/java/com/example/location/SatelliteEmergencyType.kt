/*
 * A fixed catalogue of emergency categories, each pairing a display label, a short code and a
 * description.
 */
package com.example.location

/**
 * Only the code is written into the SOS payload by the manager, so changing a code changes what
 * receivers get.
 */
enum class SatelliteEmergencyType(
    val label: String,
    val code: String,
    val description: String
) {
    MEDICAL_TRAUMA("Medical / Trauma", "MED", "Life-threatening injury or acute medical illness"),
    LOST_STRANDED("Lost / Stranded", "STRAND", "Disoriented, route blocked, or incapacitated in backcountry"),
    SEVERE_WEATHER("Severe Weather", "WX", "Trapped by blizzard, flood, rockfall, or avalanche"),
    VEHICLE_GEAR("Vehicle / Vessel", "VEH", "Aircraft down, vessel sinking, or vehicle stranded"),
    WILDLIFE_FIRE("Wildfire / Threat", "HAZ", "Immediate danger from active fire or predatory wildlife"),
    OTHER_TRAPPED("Trapped / SAR", "SAR", "Entrapment, missing party, or general rescue needed")
}
