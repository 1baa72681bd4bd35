/*
 * Builds synthetic topographic contour rings for drawing. A single call takes a canvas size, a
 * terrain preset, a zoom and a pan, and returns sixteen wavy closed loops around the panned
 * centre. Each ring's elevation climbs from the preset's base by its spacing. The preset also
 * shifts the phase of the wave pattern.
 */
package com.example.location

import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

object TopoMapEngine {
    fun generateContourLines(
        width: Float,
        height: Float,
        profile: TerrainProfile,
        zoom: Float = 1f,
        panOffset: Offset = Offset.Zero
    ): List<TopoContour> {
        val contours = mutableListOf<TopoContour>()
        // Pan moves the centre of every ring. Zoom scales both the radii and the wave amplitude.
        val cx = width / 2f + panOffset.x
        val cy = height / 2f + panOffset.y

        // Define terrain variables using the profile
        val base = profile.baseElevationM
        val interval = profile.contourIntervalM
        
        // Phase offset of the wave noise, per terrain profile
        val offsetFactor: Float
        
        when (profile) {
            TerrainProfile.ALPINE_SUMMIT -> {
                offsetFactor = 1.3f
            }
            TerrainProfile.SIERRA_CANYON -> {
                offsetFactor = 2.1f
            }
            TerrainProfile.BOREAL_FOREST -> {
                offsetFactor = 0.85f
            }
        }

        val totalContours = 16
        for (i in 0 until totalContours) {
            // For ALPINE_SUMMIT, i = 3 gives 3450 + 3 × 50 = 3600 m.
            val elevationValue = base + (i * interval)
            // Rings 0, 5, 10 and 15 are flagged, so four of the sixteen are index contours.
            val isIndex = i % 5 == 0
            
            // Concentric elliptical spread based on i to represent contours
            val radiusX = (30f + i * 24f) * zoom
            // Before zoom, ring 0 spans radii 30 by 24 and ring 15 spans 390 by 309.
            val radiusY = (24f + i * 19f) * zoom
            
            val pointsList = mutableListOf<Offset>()
            val steps = 40
            // The inclusive range gives 41 points. The last point sits at 2π, where it equals the
            // first, so the ring closes.
            for (step in 0..steps) {
                val angle = (step.toFloat() / steps) * 2.0f * Math.PI.toFloat()
                
                // Wave noise that distorts each ring
                val waveNoise = sin(angle * 3f + offsetFactor) * 16f * zoom +
                                cos(angle * 5f - offsetFactor) * 8f * zoom +
                                sin(angle * 2f) * 12f * zoom
                                
                val modRadiusX = radiusX + waveNoise
                // The Y radius gets only 80% of the noise.
                val modRadiusY = radiusY + waveNoise * 0.8f
                
                val px = cx + modRadiusX * cos(angle)
                val py = cy + modRadiusY * sin(angle)
                pointsList.add(Offset(px, py))
            }
            
            contours.add(TopoContour(elevationValue, pointsList, isIndex))
        }
        return contours
    }
}
