/*
 * Holds a fixed, ordered list of six hotline records, built once when the object is first
 * accessed; each record pairs a dial string with display text and an icon tag.
 */
package com.example.manual

/**
 * Registry of emergency hotlines worldwide.
 */
object EmergencyDispatchRegistry {
    /**
     * Read-only list kept in declaration order, with every iconType and every title distinct.
     * dialNumber is not unique, because the global entry and the maritime entry both use 112, so
     * matching on the number alone can return either of them. Numbers are kept as strings so that
     * leading zeros survive: 000 stored as an integer would become 0.
     */
    val contacts = listOf(
        EmergencyDispatchContact(
            countryOrOrg = "Global / Europe / GSM",
            dialNumber = "112",
            title = "Universal Emergency Dispatch (112)",
            description = "Direct connection to Police, Fire, Ambulance worldwide across all GSM cellular networks.",
            iconType = "global"
        ),
        EmergencyDispatchContact(
            countryOrOrg = "North America (US & Canada)",
            dialNumber = "911",
            title = "911 Emergency Services",
            description = "Central 911 dispatch for paramedics, tactical search & rescue, and wildland firefighters.",
            iconType = "north_america"
        ),
        EmergencyDispatchContact(
            countryOrOrg = "United Kingdom",
            dialNumber = "999",
            title = "999 UK Emergency Services",
            description = "Police, Ambulance, Fire, HM Coastguard, and Mountain Rescue teams.",
            iconType = "uk"
        ),
        EmergencyDispatchContact(
            countryOrOrg = "Australia",
            dialNumber = "000",
            title = "Triple Zero (000)",
            description = "Australian Emergency Call Service coordinating rapid state ambulance and rescue dispatch.",
            iconType = "australia"
        ),
        EmergencyDispatchContact(
            countryOrOrg = "Toxicology / Poison Help",
            dialNumber = "18002221222",
            title = "Poison Control Center",
            description = "24/7 expert medical toxicologist guidance for venomous bites, toxic plants, and chemical ingestion.",
            iconType = "poison"
        ),
        EmergencyDispatchContact(
            countryOrOrg = "Maritime / Swiftwater SAR",
            dialNumber = "112",
            title = "Coast Guard / Water SAR",
            description = "VHF Marine Channel 16 (156.8 MHz) or dial 112 for offshore, lake, and swiftwater rescue.",
            iconType = "marine"
        )
    )
}
