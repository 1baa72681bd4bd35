package com.example.ui.tools

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas

private fun DrawScope.draw3DCube(
    centerX: Float,
    centerY: Float,
    baseRotation: Triple<Float, Float, Float>, // Local cube rotation
    viewRotation: Triple<Float, Float, Float>, // View orientation
    halfSize: Float,
    camDist: Float,
    baseColor: Color,
    bevelColor: Color,
    pipColor: Color,
    pipShadowColor: Color,
    sides: Int,
    polyValue: Int
) {
    val cubeFaces = createCubeFaces(halfSize)

    // Lighting calculation (fixed global light source)
    val lightDir = Point3D(-0.4f, -0.8f, -0.6f)
    // Normalised so the dot product below is a true cosine; the raw vector has length sqrt(1.16) ≈
    // 1.077.
    val lightMag = kotlin.math.sqrt(lightDir.x * lightDir.x + lightDir.y * lightDir.y + lightDir.z * lightDir.z)
    val normLightDir = Point3D(lightDir.x / lightMag, lightDir.y / lightMag, lightDir.z / lightMag)

    data class TransformedFace(
        val def: DieFaceDef,
        val rotCenter: Point3D,
        val rotNormal: Point3D,
        val screenVerts: List<Offset>,
        val screenCenter: Offset,
        val projScale: Float,
        val isVisible: Boolean
    )

    val transformedFaces = mutableListOf<TransformedFace>()

    for (faceDef in cubeFaces) {
        // First: Local rotate to match spinning state
        val localRotCenter = rotatePoint(faceDef.center, baseRotation.first, baseRotation.second, baseRotation.third)
        val localRotNormal = rotatePoint(faceDef.normal, baseRotation.first, baseRotation.second, baseRotation.third)

        // Second: World View rotate
        val worldRotCenter = rotatePoint(localRotCenter, viewRotation.first, viewRotation.second, viewRotation.third)
        val worldRotNormal = rotatePoint(localRotNormal, viewRotation.first, viewRotation.second, viewRotation.third)

        // Rotate and project the face vertices
        val finalVertices = faceDef.vertices.map { v ->
            val lv = rotatePoint(v, baseRotation.first, baseRotation.second, baseRotation.third)
            val fv = rotatePoint(lv, viewRotation.first, viewRotation.second, viewRotation.third)
            // Perspective projection of vertex
            val scale = camDist / (camDist + fv.z)
            Offset(centerX + fv.x * scale, centerY + fv.y * scale)
        }

        // Center projection
        val centerScale = camDist / (camDist + worldRotCenter.z)
        val screenCenter = Offset(centerX + worldRotCenter.x * centerScale, centerY + worldRotCenter.y * centerScale)

        // The camera looks along +Z, so a face is visible when its normal points toward negative Z
        val isFront = worldRotNormal.z < 0f

        transformedFaces.add(
            TransformedFace(faceDef, worldRotCenter, worldRotNormal, finalVertices, screenCenter, centerScale, isFront)
        )
    }

    // Sort faces by depth (larger Z is farther away and painted first, smaller Z painted last on top)
    val sortedFaces = transformedFaces.filter { it.isVisible }.sortedByDescending { it.rotCenter.z }

    for (drawFace in sortedFaces) {
        // Shading calculation
        val dot = drawFace.rotNormal.x * normLightDir.x + drawFace.rotNormal.y * normLightDir.y + drawFace.rotNormal.z * normLightDir.z
        // Both vectors are unit length, so dot is the cosine to the light; the 0.2 floor keeps
        // faces turned away from it from going black. A face pointing straight at the camera
        // (normal 0,0,-1) gets 0.6 / 1.077 ≈ 0.56.
        val intensity = dot.coerceIn(0.2f, 1.0f)

        // Edge inset "Bevel" effect weight (calculated based on angle to camera)
        val angleWeight = (-drawFace.rotNormal.z).coerceIn(0f, 1f)
        // The cubic keeps the boost near the camera axis: facing the camera gives 0.35, a face
        // tilted 60° away (weight 0.5) only 0.044.
        val bevelBrightness = angleWeight * angleWeight * angleWeight * 0.35f // Brighten faces turned toward the camera

        // 1. Draw outer solid face
        val path = Path().apply {
            // Needs at least one projected vertex per face.
            moveTo(drawFace.screenVerts[0].x, drawFace.screenVerts[0].y)
            for (index in 1 until drawFace.screenVerts.size) {
                lineTo(drawFace.screenVerts[index].x, drawFace.screenVerts[index].y)
            }
            close()
        }

        val shadedColor = Color(
            red = (baseColor.red * intensity + bevelBrightness).coerceIn(0f, 1f),
            green = (baseColor.green * intensity + bevelBrightness).coerceIn(0f, 1f),
            blue = (baseColor.blue * intensity + bevelBrightness).coerceIn(0f, 1f),
            alpha = 1f
        )

        // Fill goes first so the outline stroke, centred on the edge, paints over its rim.
        drawPath(path, color = shadedColor)

        // 2. Draw beveled outline
        val innerStrokeColor = Color(
            red = (bevelColor.red * intensity + bevelBrightness).coerceIn(0f, 1f),
            green = (bevelColor.green * intensity + bevelBrightness).coerceIn(0f, 1f),
            blue = (bevelColor.blue * intensity + bevelBrightness).coerceIn(0f, 1f),
            alpha = 0.9f
        )
        drawPath(
            path,
            color = innerStrokeColor,
            style = Stroke(width = drawFace.projScale * 2.4f)
        )

        // 3. Draw value representations
        if (sides == 6) {
            // Draw dots for D6
            val offsets = getPipOffsets(drawFace.def.faceId)
            // At halfSize 34 and projScale 1 a pip is 4.2 px, growing linearly with halfSize.
            val basePipRadius = drawFace.projScale * 4.2f * (halfSize / 34f) // Scale based on die
            // A pip offset of 1 lands 0.62 × halfSize from the face centre along that axis.
            val spacing = halfSize * 0.62f

            for (offsetPair in offsets) {
                // Compute 3D position of pip
                val localPipPos = Point3D(
                    x = drawFace.def.center.x + drawFace.def.uAxis.x * (offsetPair.first * spacing) + drawFace.def.vAxis.x * (offsetPair.second * spacing),
                    y = drawFace.def.center.y + drawFace.def.uAxis.y * (offsetPair.first * spacing) + drawFace.def.vAxis.y * (offsetPair.second * spacing),
                    z = drawFace.def.center.z + drawFace.def.uAxis.z * (offsetPair.first * spacing) + drawFace.def.vAxis.z * (offsetPair.second * spacing)
                )

                // Pips pass through the same two rotations, in the same order, as the face
                // vertices so they stay glued to their face.
                val localRotPipPos = rotatePoint(localPipPos, baseRotation.first, baseRotation.second, baseRotation.third)
                val worldRotPipPos = rotatePoint(localRotPipPos, viewRotation.first, viewRotation.second, viewRotation.third)

                val pipScale = camDist / (camDist + worldRotPipPos.z)
                val pipCenter = Offset(
                    centerX + worldRotPipPos.x * pipScale,
                    centerY + worldRotPipPos.y * pipScale
                )

                // Shadow pip
                drawCircle(
                    color = pipShadowColor,
                    radius = basePipRadius + 1.2f * pipScale,
                    center = Offset(pipCenter.x - 0.8f * pipScale, pipCenter.y - 0.8f * pipScale)
                )
                // Colored pip
                drawCircle(
                    color = pipColor,
                    radius = basePipRadius,
                    center = pipCenter
                )
                // Highlight pip
                drawCircle(
                    color = Color.White.copy(alpha = 0.75f),
                    radius = basePipRadius * 0.38f,
                    center = Offset(pipCenter.x + 0.8f * pipScale, pipCenter.y + 0.8f * pipScale)
                )
            }
        } else {
            // Draw the rolled value on face 1 using the native canvas
            if (drawFace.def.faceId == 1) {
                val paint = android.graphics.Paint().apply {
                    color = android.graphics.Color.argb(255, 253, 230, 138) // Custom gold-ish tint
                    textSize = 24f * drawFace.projScale * (halfSize / 34f)
                    textAlign = android.graphics.Paint.Align.CENTER
                    typeface = android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD)
                    setShadowLayer(4f, 2f, 2f, android.graphics.Color.BLACK)
                }
                drawContext.canvas.nativeCanvas.drawText(
                    polyValue.toString(),
                    drawFace.screenCenter.x,
                    (drawFace.screenCenter.y + paint.textSize * 0.35f),
                    paint
                )
            }
        }
    }
}

// Height of a die bouncing three times with decaying peaks, for t running from 0 to 1
private fun getBounceHeight(t: Float): Float {
    // Each arc is 4f(1 - f), which is 0 at both ends and peaks at f = 0.5, so the height is
    // continuous at 0.4, 0.7 and 0.92. The peaks are 1 at t = 0.2, 0.42 at t = 0.55 and 0.14 at t
    // = 0.81. Negative t gives a negative height.
    if (t < 0.4f) {
        val f = t / 0.4f
        return 4f * f * (1f - f) * 1f
    }
    if (t < 0.7f) {
        val f = (t - 0.4f) / 0.3f
        return 4f * f * (1f - f) * 0.42f
    }
    if (t < 0.92f) {
        val f = (t - 0.7f) / 0.22f
        return 4f * f * (1f - f) * 0.14f
    }
    // From t = 0.92 on, the die rests on the ground.
    return 0f
}
