/*
 * Lists the four START mass-casualty triage categories, each with a display label, a tag colour
 * word, a priority code and guidance text for responders.
 */
package com.example.manual

/**
 * Declaration order is GREEN, YELLOW, RED, BLACK, so ordinal does not follow urgency. priorityCode
 * runs from P0 for BLACK to P3 for GREEN, and it sorts correctly as a string.
 */
enum class STARTTriageCategory(
    val label: String,
    val tagColorCode: String,
    val priorityCode: String,
    val actionGuidance: String
) {
    GREEN_MINOR(
        label = "GREEN - MINOR",
        tagColorCode = "GREEN",
        priorityCode = "P3",
        actionGuidance = "Walking wounded. Ambulatory with superficial trauma. Direct to collection area and assign secondary re-evaluation."
    ),
    YELLOW_DELAYED(
        label = "YELLOW - DELAYED",
        tagColorCode = "YELLOW",
        priorityCode = "P2",
        actionGuidance = "Serious systemic or skeletal injury, but stable respirations (<30/m), radial pulse present, follows commands. Continuous monitoring required."
    ),
    RED_IMMEDIATE(
        label = "RED - IMMEDIATE",
        tagColorCode = "RED",
        priorityCode = "P1",
        actionGuidance = "Critical life-threat! Compromised airway, respirations >30/m, absent radial pulse / delayed cap refill, or altered mental status. Highest priority evacuation."
    ),
    BLACK_EXPECTANT(
        label = "BLACK - EXPECTANT",
        tagColorCode = "BLACK",
        priorityCode = "P0",
        actionGuidance = "Non-survivable injury or no spontaneous breathing after manual airway repositioning. In mass casualty, focus limited resources on salvageable victims."
    )
}
