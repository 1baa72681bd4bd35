/*
 * Three ischemia risk bands declared from shortest to longest elapsed time, so ordinal rises with
 * risk: SAFE 0, MODERATE 1, CRITICAL 2.
 */
package com.example.manual

enum class IschemiaRiskLevel(val label: String, val riskDescription: String) {
    SAFE("SAFE (<2h)", "Minimal risk of permanent nerve or muscle ischemia. Expedite transport."),
    MODERATE("MODERATE RISK (2-4h)", "Progressive tissue ischemia. DO NOT loosen or remove in field."),
    CRITICAL("CRITICAL NECROSIS (>4h)", "High risk of permanent limb necrosis and toxic reperfusion. Hospital surgeon removal only.")
}
