/*
 * Fixed set of four first-aid categories, each with a display label.
 */
package com.example.manual

enum class FirstAidCategory(val label: String) {
    CRITICAL_TRIAGE("Critical Triage & Bleeding"),
    ENVIRONMENTAL("Environmental & Altitude"),
    TRAUMA_BITES("Trauma & Envenomation"),
    SURVIVAL_CRAFT("Wilderness Craft & Signaling");
}
