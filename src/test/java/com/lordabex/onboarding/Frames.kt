/*
 * Feeds Robolectric's camera with synthetic NV21 frames. addCamera registers a camera before a
 * capture screen opens, and cameraOf finds the Camera that screen opened. feed hands that camera
 * one frame through its preview callback and then idles the main looper.
 */
package com.lordabex.onboarding

import android.app.Activity
import android.hardware.Camera
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** The camera of the tests: Robolectric's, fed NV21 frames. */
object Frames {
    const val WIDTH = 640
    const val HEIGHT = 480

    fun addCamera(facing: Int = Camera.CameraInfo.CAMERA_FACING_BACK) {
        val info = Camera.CameraInfo()
        info.facing = facing
        // The camera is registered as id 0, facing the given way, with an orientation of 90
        // degrees.
        info.orientation = 90
        ShadowCamera.addCameraInfo(0, info)
    }

    /**
     * A frame of stripes of brightness [dark] and [light], like print on a document, in the colour
     * of chroma [u] and [v] (grey by default; 178 and 79 give the blue of the ID card template).
     */
    fun stripes(dark: Int = 40, light: Int = 200, u: Int = 128, v: Int = 128): ByteArray {
        // NV21 is a full-size luma plane followed by interleaved V and U bytes at quarter
        // resolution. At 640 by 480 that is 307200 luma and 153600 chroma bytes, 460800 in all.
        val frame = ByteArray(WIDTH * HEIGHT * 3 / 2)
        // Rows alternate in bands of 12: rows 0 to 11 take dark, 12 to 23 take light, and so on.
        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) frame[y * WIDTH + x] = (if ((y / 12) % 2 == 0) dark else light).toByte()
        for (i in WIDTH * HEIGHT until frame.size step 2) {
            frame[i] = v.toByte()
            frame[i + 1] = u.toByte()
        }
        return frame
    }

    fun idCard() = stripes(light = 140, u = 178, v = 79)

    /** The camera that [activity]'s capture code opened, found through its fields and view models. */
    fun cameraOf(activity: Activity): Camera {
        val seen = java.util.IdentityHashMap<Any, Boolean>()
        val queue = ArrayDeque<Any>(listOf(activity))
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            // The search is breadth first from the activity. The Camera check comes before the
            // seen check, so a camera is returned the first time it is reached.
            if (next is Camera) return next
            if (seen.put(next, true) != null) continue
            // Map values are followed, but other collections are not. The identity-based seen map
            // stops cycles.
            if (next is Map<*, *>) { next.values.filterNotNull().forEach { queue.add(it) }; continue }
            var type: Class<*>? = next.javaClass
            while (type != null && type != Any::class.java) {
                // Only fields declared on SDK classes, the view model store and ComponentActivity
                // are read, including inherited ones. Static and primitive fields are skipped.
                if (type.name.startsWith("com.lordabex") || type.name.startsWith("androidx.lifecycle.ViewModelStore") ||
                    type.name == "androidx.activity.ComponentActivity") {
                    type.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }.forEach {
                        it.isAccessible = true
                        it.get(next)?.let { value -> queue.add(value) }
                    }
                }
                type = type.superclass
            }
        }
        error("no camera is open")
    }

    fun feed(activity: Activity, frame: ByteArray) {
        shadowOf(cameraOf(activity)).invokePreviewCallback(frame)
        Host.idle()
    }
}
