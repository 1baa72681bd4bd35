package com.example.license

/**
 * Adding a value forces every exhaustive when-expression over this enum to handle it.
 */
enum class VerificationStatus {
    ACTIVE,
    UNBOUND,   // Not yet activated
    EXPIRED,   // License expired
    SUSPENDED, // License suspended
    REVOKED,   // Key invalid or invalidated
    OFFLINE_GRACE, // Offline grace period
    ERROR      // General error
}
