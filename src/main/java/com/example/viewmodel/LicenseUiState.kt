/*
 * Immutable snapshot of licence, trial and device status for the UI; the defaults describe an
 * unactivated free tier with no saved key, no error and nothing in progress.
 */
package com.example.viewmodel

data class LicenseUiState(
    val isActivated: Boolean = false,
    val isTrialActive: Boolean = false,
    val isHandshakeRequired: Boolean = false,
    val isTrialExpired: Boolean = false,
    val isClockTampered: Boolean = false,
    val trialDaysLeft: Int = 0,
    val currentTier: String = "FREE",
    val customerName: String = "",
    val savedKey: String? = null,
    val expiresAt: String = "Lifetime",
    val deviceId: String = "",
    val deviceModel: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isVerifying: Boolean = false
)
