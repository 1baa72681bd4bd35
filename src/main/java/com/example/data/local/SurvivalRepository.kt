/*
 * Gives callers one entry point to the survival data: the waypoint, breadcrumb and rescue-log
 * flows are taken from the DAO once, at construction, and each suspend write forwards to exactly
 * one DAO call.
 */
package com.example.data.local

import kotlinx.coroutines.flow.Flow

class SurvivalRepository(private val dao: SurvivalDao) {
    val waypoints: Flow<List<Waypoint>> = dao.getAllWaypoints()
    val breadcrumbs: Flow<List<BreadcrumbPoint>> = dao.getAllBreadcrumbs()
    val rescueLogs: Flow<List<RescueLog>> = dao.getAllRescueLogs()

    /**
     * Returns the DAO insert result unchanged, so callers see exactly what insertWaypoint reports.
     */
    suspend fun addWaypoint(waypoint: Waypoint): Long {
        return dao.insertWaypoint(waypoint)
    }

    suspend fun removeWaypoint(id: Long) {
        dao.deleteWaypoint(id)
    }

    suspend fun recordBreadcrumb(point: BreadcrumbPoint): Long {
        return dao.insertBreadcrumb(point)
    }

    /**
     * Only clearBreadcrumbs is called; no waypoint or rescue-log call is made here.
     */
    suspend fun clearTrail() {
        dao.clearBreadcrumbs()
    }

    suspend fun saveRescueLog(log: RescueLog): Long {
        return dao.insertRescueLog(log)
    }
}
