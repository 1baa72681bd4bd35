/*
 * Pairs a validity flag with a VerificationStatus and a readable message.
 */
package com.example.license

data class VerifyResult(
    val isValid: Boolean,
    val status: VerificationStatus,
    val message: String
)
