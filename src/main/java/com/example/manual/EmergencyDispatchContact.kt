/*
 * Immutable record of one hotline: dial string, display text and icon tag.
 */
package com.example.manual

data class EmergencyDispatchContact(
    val countryOrOrg: String,
    val dialNumber: String,
    val title: String,
    val description: String,
    val iconType: String
)
