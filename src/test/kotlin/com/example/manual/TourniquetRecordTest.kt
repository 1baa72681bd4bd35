/*
 * Checks the edges of TourniquetRecord's risk bands. Below 120 whole minutes is SAFE, 120 up to
 * 239 is MODERATE, 240 and on is CRITICAL, and negative elapsed time counts as SAFE.
 */
package com.example.manual

import org.junit.Assert.assertEquals
import org.junit.Test

class TourniquetRecordTest {

    @Test
    fun ischemiaRiskFollowsWholeElapsedMinutes() {
        val record = TourniquetRecord(limb = TourniquetLimb.LEFT_ARM, appliedTimestampMillis = 10_000_000L)
        fun riskAfter(millis: Long) = record.getIschemiaRisk(10_000_000L + millis)
        val minute = 60_000L
        // A clock behind the application time counts as no time elapsed
        assertEquals(IschemiaRiskLevel.SAFE, riskAfter(-5 * minute))
        // 120 minutes less one millisecond is still 119 whole minutes.
        assertEquals(IschemiaRiskLevel.SAFE, riskAfter(120 * minute - 1))
        assertEquals(IschemiaRiskLevel.MODERATE, riskAfter(120 * minute))
        assertEquals(IschemiaRiskLevel.MODERATE, riskAfter(240 * minute - 1))
        assertEquals(IschemiaRiskLevel.CRITICAL, riskAfter(240 * minute))
    }
}
