package com.example.ui.tools

/**
 * Private to this file: one face's vertices, normal, center and two axes.
 */
private data class DieFaceDef(val faceId: Int, val vertices: List<Point3D>, val normal: Point3D, val center: Point3D, val uAxis: Point3D, val vAxis: Point3D)
