/*
 * Defines the contract the selfie screens use for a camera and the callbacks it sends back. A
 * caller builds a camera with a delegate, waits for onInitializedCamera, calls start with the
 * facing it wants, receives frames through onFrameCaptured and calls finish to let the camera go.
 */
package com.lordabex.onboarding.camera.domain

import android.graphics.Bitmap
import com.lordabex.onboarding.events.Event

enum class CameraType { BACK_CAMERA, FRONT_CAMERA }

/** A camera that shows its preview and streams NV21 frames to its delegate. */
interface IAliceCaptureCamera {
    /** The frame size upright (portrait). */
    val imageResolutionWidth: Int
    val imageResolutionHeight: Int
    /** How far a frame is turned from upright: 0, 90, 180 or 270. */
    val hardwareOrientation: Int

    /**
     * In AliceCaptureCamera1 this returns false when the camera could not be opened or started,
     * and the reason goes to onCameraError.
     */
    fun start(cameraType: CameraType): Boolean
    fun turnOnFlash()
    fun turnOffFlash()
    fun finish()
}

interface AliceCaptureCameraDelegate {
    enum class CameraError { NO_CAMERA, OPEN_FAILED, START_FAILED }

    fun onCameraError(errorType: CameraError, errorDescription: String)
    fun onFirstFrameCaptured()
    fun onCameraEvent(event: Event)
    fun onInitializedCamera()
    fun onFrameCaptured(data: ByteArray, hardwareOrientation: Int)
    fun onBitmapCaptured(data: Bitmap, hardwareOrientation: Int)
    fun onSurfaceChangedError()
}
