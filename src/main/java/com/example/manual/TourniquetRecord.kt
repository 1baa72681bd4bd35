/*
 * Records one tourniquet application and derives elapsed minutes, a clock time and an ischemia
 * risk level from its applied timestamp.
 */
package com.example.manual

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class TourniquetRecord(
    val id: String = UUID.randomUUID().toString(),
    val limb: TourniquetLimb,
    val appliedTimestampMillis: Long,
    val windlassTurns: Float = 2.5f,
    val notes: String = "",
    val isReleased: Boolean = false
) {
    /**
     * Counts whole minutes by truncation, so 150000 ms gives 2. If nowMillis is earlier than the
     * applied time, it returns 0 rather than a negative value.
     */
    fun getElapsedMinutes(nowMillis: Long = System.currentTimeMillis()): Long {
        val diff = nowMillis - appliedTimestampMillis
        return if (diff < 0) 0 else diff / 60000L
    }

    val formattedAppliedTime: String
        get() {
            return try {
                // Formats in the JVM default time zone. Any exception yields the placeholder
                // instead of failing.
                SimpleDateFormat("HH:mm", Locale.US).format(Date(appliedTimestampMillis))
            } catch (e: Exception) {
                "T-TIME"
            }
        }

    // Under 2 hours safe, under 4 hours moderate, beyond that critical
    fun getIschemiaRisk(nowMillis: Long = System.currentTimeMillis()): IschemiaRiskLevel {
        // For example, 119 minutes is SAFE, 120 is MODERATE and 240 is CRITICAL. isReleased is not
        // checked here.
        val minutes = getElapsedMinutes(nowMillis)
        return when {
            minutes < 120 -> IschemiaRiskLevel.SAFE
            minutes < 240 -> IschemiaRiskLevel.MODERATE
            else -> IschemiaRiskLevel.CRITICAL
        }
    }
}
