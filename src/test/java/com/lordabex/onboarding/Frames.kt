package com.lordabex.onboarding

import android.app.Activity
import android.hardware.Camera
import com.lordabex.onboarding.camera.domain.IAliceCaptureCamera
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** The camera of the tests: Robolectric's, fed NV21 frames. */
object Frames {
    const val WIDTH = 640
    const val HEIGHT = 480

    fun addCamera(facing: Int = Camera.CameraInfo.CAMERA_FACING_BACK) {
        val info = Camera.CameraInfo()
        info.facing = facing
        info.orientation = 90
        ShadowCamera.addCameraInfo(if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) 0 else 1, info)
    }

    /** A frame of stripes of brightness [dark] and [light], like print on a document. */
    fun stripes(dark: Int = 40, light: Int = 200): ByteArray {
        val frame = ByteArray(WIDTH * HEIGHT * 3 / 2) { 128.toByte() }
        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) frame[y * WIDTH + x] = (if ((y / 12) % 2 == 0) dark else light).toByte()
        return frame
    }

    /** The camera that [activity]'s capture camera opened. */
    fun cameraOf(activity: Activity): Camera {
        val field = activity.javaClass.declaredFields.first { IAliceCaptureCamera::class.java.isAssignableFrom(it.type) }
        field.isAccessible = true
        val capture = field.get(activity)!!
        val camera = capture.javaClass.declaredFields.first { it.type == Camera::class.java }
        camera.isAccessible = true
        return camera.get(capture) as Camera
    }

    fun feed(activity: Activity, frame: ByteArray) {
        shadowOf(cameraOf(activity)).invokePreviewCallback(frame)
        Host.idle()
    }
}
