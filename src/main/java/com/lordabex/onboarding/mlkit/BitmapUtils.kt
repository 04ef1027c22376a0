/*
 * Converts camera frames in NV21 layout to upright ARGB bitmaps and, from those, to JPEG bytes.
 * getBitmap converts each pixel's colour and then rotates by the frame metadata. rotateByteArray
 * reuses it and compresses the result, passing on its null for a short buffer or a zero size.
 */
package com.lordabex.onboarding.mlkit

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.ByteArrayOutputStream

object BitmapUtils {
    /** The NV21 frame as an upright bitmap, or null when the data is shorter than the frame. */
    fun getBitmap(data: ByteArray, metadata: FrameMetadata): Bitmap? {
        val width = metadata.width
        val height = metadata.height
        // An NV21 frame holds a full brightness plane followed by a half-size interleaved colour
        // plane, so a 640 by 480 frame needs 460800 bytes.
        if (width <= 0 || height <= 0 || data.size < width * height * 3 / 2) return null
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            // Each colour row serves two pixel rows, and each V, U pair serves two columns. Pixel
            // row 5 reads colour row 2, which starts at width*height + 2*width.
            val uvRow = width * height + (y shr 1) * width
            for (x in 0 until width) {
                val luminance = (data[y * width + x].toInt() and 0xFF) - 16
                val v = (data[uvRow + (x and 1.inv())].toInt() and 0xFF) - 128
                val u = (data[uvRow + (x and 1.inv()) + 1].toInt() and 0xFF) - 128
                val c = 1.164f * luminance.coerceAtLeast(0)
                val r = (c + 1.596f * v).toInt().coerceIn(0, 255)
                val g = (c - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
                val b = (c + 2.018f * u).toInt().coerceIn(0, 255)
                pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        if (metadata.rotation == 0) return bitmap
        val matrix = Matrix().apply { postRotate(metadata.rotation.toFloat()) }
        // A rotation of 90 or 270 swaps the result's width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
    }

    /** The NV21 frame as an upright JPEG of the whole frame. */
    fun rotateByteArray(data: ByteArray, metadata: FrameMetadata): ByteArray? {
        val bitmap = getBitmap(data, metadata) ?: return null
        return ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
            it.toByteArray()
        }
    }
}
