/*
 * Builds minimal CameraX ImageProxy frames for analyser tests, from a reflection proxy with three
 * constant planes.
 */
package com.example.hardware

import androidx.camera.core.ImageProxy
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

/** A 64x48 YUV frame of uniform luma [y] and uniform V (red chroma) [v]. */
fun fakeFrame(y: Int, v: Int = 128): ImageProxy {
    fun plane(value: Int) = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = 64
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(ByteArray(64 * 48) { value.toByte() })
    }
    // U is fixed at 128, the neutral chroma level.
    val planes = arrayOf(plane(y), plane(128), plane(v))
    // Only getPlanes, getWidth and getHeight are answered; every other call returns null.
    return Proxy.newProxyInstance(ImageProxy::class.java.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
        when (m.name) {
            "getPlanes" -> planes
            "getWidth" -> 64
            "getHeight" -> 48
            else -> null
        }
    } as ImageProxy
}
