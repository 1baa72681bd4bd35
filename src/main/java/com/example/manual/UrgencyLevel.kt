/*
 * Urgency tiers of first-aid topics, used for filter chips and card colours.
 */
package com.example.manual

enum class UrgencyLevel {
    IMMEDIATE_LIFE_THREAT,
    URGENT,
    STABILIZATION,
    SURVIVAL_SKILL
}
