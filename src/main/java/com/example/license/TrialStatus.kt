/*
 * Describes a trial check; the last three flags default to false unless set.
 */
package com.example.license

data class TrialStatus(
    val isTrialActive: Boolean,
    val trialDaysLeft: Int,
    val message: String,
    val isHandshakeRequired: Boolean = false,
    val isClockTampered: Boolean = false,
    val isLicensed: Boolean = false
)
