package com.example.location

import androidx.compose.ui.geometry.Offset

/**
 * TopoMapEngine closes each ring by repeating the first point as the last.
 */
data class TopoContour(
    val elevationM: Int,
    val points: List<Offset>,
    val isIndexContour: Boolean // Every 5th contour is an index contour
)
