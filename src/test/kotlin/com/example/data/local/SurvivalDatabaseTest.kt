/*
 * Exercises SurvivalRepository over the DAO from SurvivalDatabase.getDatabase. Waypoints,
 * breadcrumbs and rescue logs are stored, read back in their flows' order, removed and cleared.
 */
package com.example.data.local

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurvivalDatabaseTest {

    @Test
    fun rescueRegistersStoreOrderAndClear() = runBlocking {
        val repo = SurvivalRepository(SurvivalDatabase.getDatabase(ApplicationProvider.getApplicationContext()).survivalDao())

        // The collector starts before the inserts and waits up to 10 s for a list of two, so the
        // flow must emit again after writes.
        val seen = async { withTimeout(10_000) { repo.waypoints.first { it.size == 2 } } }
        val camp = repo.addWaypoint(Waypoint(title = "Camp", category = WaypointCategory.CAMP, latitude = 1.0, longitude = 2.0, timestamp = 100))
        repo.addWaypoint(Waypoint(title = "Creek", category = WaypointCategory.WATER, latitude = 3.0, longitude = 4.0, notes = "filter", timestamp = 200))
        // Waypoints come newest timestamp first: Creek (200) before Camp (100).
        assertEquals(listOf("Creek", "Camp"), seen.await().map { it.title })
        assertEquals(WaypointCategory.WATER, repo.waypoints.first().first().category)

        repo.recordBreadcrumb(BreadcrumbPoint(latitude = 5.0, longitude = 6.0, timestamp = 20))
        repo.recordBreadcrumb(BreadcrumbPoint(latitude = 7.0, longitude = 8.0, timestamp = 10))
        // Breadcrumbs come oldest timestamp first, not in insert order: 10 before 20.
        assertEquals(listOf(10L, 20L), repo.breadcrumbs.first().map { it.timestamp })

        repo.saveRescueLog(RescueLog(messageText = "old", latitude = 0.0, longitude = 0.0, altitudeMeters = 0.0, timestamp = 1))
        repo.saveRescueLog(RescueLog(messageText = "new", latitude = 0.0, longitude = 0.0, altitudeMeters = 0.0, timestamp = 2, channel = "SMS"))
        // Logs come newest first, and a log saved without a channel reads back as SMS/SATELLITE.
        assertEquals(listOf("new" to "SMS", "old" to "SMS/SATELLITE"), repo.rescueLogs.first().map { it.messageText to it.channel })

        repo.removeWaypoint(camp)
        assertEquals(listOf("Creek"), repo.waypoints.first().map { it.title })

        // clearTrail removes only breadcrumbs; the remaining waypoint and both logs stay.
        repo.clearTrail()
        assertEquals(0, repo.breadcrumbs.first().size)
        assertEquals(1, repo.waypoints.first().size)
        assertEquals(2, repo.rescueLogs.first().size)
    }
}
