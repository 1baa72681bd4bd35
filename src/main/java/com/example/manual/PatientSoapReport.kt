/*
 * Holds one patient's wilderness handover details and renders them as plain SOAP text. Every field
 * has a default, so callers can override only the fields they know, by named arguments or copy.
 * toFormattedHandoverText first builds a location line from an optional GPS fix and then fills a
 * fixed template with the fields. The extremity exam line and the evacuation request line are
 * written into the template and do not come from any field.
 */
package com.example.manual

import java.util.Locale

data class PatientSoapReport(
    val patientAgeSex: String = "Adult Male (Approx 35)",
    val chiefComplaint: String = "High-angle fall trauma, severe right thigh laceration",
    val mechanismOfInjury: String = "Fell ~15 ft from rock face onto scree slope",
    val symptoms: String = "Heavy arterial bleeding right thigh, severe pain, pale skin, shivering",
    val allergies: String = "No Known Drug Allergies (NKDA)",
    val medications: String = "None",
    val pastHistory: String = "Healthy, no chronic illnesses",
    val lastIntake: String = "Trail mix & water ~2 hours ago",
    val eventsLeading: String = "Rock anchor gave way during descent",
    val heartRateBpm: Int = 115,
    val respiratoryRate: Int = 22,
    val locAvpu: String = "Alert & Oriented x 4 (A)",
    val assessment: String = "Suspected right femoral artery laceration, acute blood loss, early hypovolemic shock",
    val interventions: String = "CAT tourniquet applied high & tight right leg. Distal pulse ceased. Wound packed with sterile gauze. Thermal space blanket applied.",
    val evacuationPriority: String = "URGENT MEDEVAC (Priority 1 Red)"
) {
    /**
     * Latitude and longitude must both be non-null to print coordinates, while altitude may be
     * missing on its own.
     */
    fun toFormattedHandoverText(latitude: Double? = null, longitude: Double? = null, altitudeM: Double? = null): String {
        // A 0,0 fix is treated as no fix at all
        val coordsStr = if (latitude != null && longitude != null && (latitude != 0.0 || longitude != 0.0)) {
            // Locale.US keeps a decimal point whatever the device locale is, and a null altitude
            // prints as 0, so (46.5, 7.25, null) gives "GPS: 46.50000, 7.25000 (Elev: 0m)".
            String.format(Locale.US, "GPS: %.5f, %.5f (Elev: %.0fm)", latitude, longitude, altitudeM ?: 0.0)
        } else {
            "GPS: Backcountry coordinates pending"
        }
        // trimIndent drops the leading and trailing blank lines and the shared left margin, so the
        // text starts at the header. Each field is inserted verbatim, and any line breaks inside a
        // field go straight into the output.
        return """
            === WILDERNESS MEDEVAC PATIENT HANDOVER (SOAP) ===
            LOCATION: $coordsStr
            EVACUATION PRIORITY: $evacuationPriority
            
            [S - SUBJECTIVE]
            • Patient: $patientAgeSex
            • Chief Complaint: $chiefComplaint
            • Mechanism: $mechanismOfInjury
            • SAMPLE History:
              - S (Symptoms): $symptoms
              - A (Allergies): $allergies
              - M (Meds): $medications
              - P (Past History): $pastHistory
              - L (Last Oral Intake): $lastIntake
              - E (Events): $eventsLeading
              
            [O - OBJECTIVE VITALS & EXAM]
            • Level of Consciousness (AVPU): $locAvpu
            • Heart Rate: $heartRateBpm BPM
            • Respiration: $respiratoryRate /min
            • Extremity Exam: Bleeding controlled, distal PMS checked.
            
            [A - ASSESSMENT]
            • $assessment
            
            [P - PLAN & INTERVENTIONS]
            • $interventions
            • Evacuation Request: Immediate Helicopter / SAR Extraction.
            ==================================================
        """.trimIndent()
    }
}
