/*
 * Wraps the deprecated android.hardware.Camera behind IAliceCaptureCamera. Construction adds a
 * SurfaceView to the preview layout, opens a camera and posts onInitializedCamera to the main
 * thread. The delegate then calls start, which reopens the camera when another facing is wanted,
 * installs the frame callback and starts the preview; surfaceCreated attaches the display if the
 * surface appears later. Every failure goes through fail, which publishes an event at once and
 * posts the error to the main thread. finish drops pending posts, releases the camera and removes
 * the view.
 */
package com.lordabex.onboarding.camera.infrastructure

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.FrameLayout
import com.lordabex.onboarding.camera.domain.AliceCaptureCameraDelegate
import com.lordabex.onboarding.camera.domain.AliceCaptureCameraDelegate.CameraError
import com.lordabex.onboarding.camera.domain.CameraType
import com.lordabex.onboarding.camera.domain.IAliceCaptureCamera
import com.lordabex.onboarding.events.new_.common.debug.CameraFailed

/**
 * The camera on android.hardware.Camera. It puts its preview into [preview], opens the back camera
 * (the front one on a device without) and tells the delegate, on the main thread, once it is
 * ready; start then streams NV21 frames from the camera it asks for.
 */
@Suppress("DEPRECATION")
class AliceCaptureCamera1(
    private val context: Context,
    private val preview: FrameLayout,
    private val delegate: AliceCaptureCameraDelegate
) : IAliceCaptureCamera, SurfaceHolder.Callback {

    /**
     * Null until open succeeds and again after release. setFlash and surfaceCreated do nothing
     * while it is null, and start opens a camera instead.
     */
    private var camera: Camera? = null
    private var cameraType = CameraType.BACK_CAMERA
    /**
     * The preview size as the camera accepted it, in sensor orientation; the two upright sizes
     * below swap these when the frame is turned a quarter.
     */
    private var previewWidth = 0
    private var previewHeight = 0
    private var firstFrame = true
    private val surfaceView = SurfaceView(context)
    private val mainHandler = Handler(Looper.getMainLooper())

    override var hardwareOrientation = 0
        private set
    /**
     * Example: a 1920x1080 preview with orientation 90 reports width 1080 and height 1920, while
     * with 0 or 180 it reports 1920x1080.
     */
    override val imageResolutionWidth get() = if (hardwareOrientation % 180 == 0) previewWidth else previewHeight
    override val imageResolutionHeight get() = if (hardwareOrientation % 180 == 0) previewHeight else previewWidth

    init {
        surfaceView.holder.addCallback(this)
        preview.addView(surfaceView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Falls back to the front camera on devices without a back one, so that construction opens
        // a camera whenever the device has any; start later reopens with the facing it needs.
        val type = if (cameraId(CameraType.BACK_CAMERA) != null) CameraType.BACK_CAMERA else CameraType.FRONT_CAMERA
        // The delegate hears of initialisation only when open worked; otherwise fail has already
        // posted onCameraError.
        if (open(type)) mainHandler.post { delegate.onInitializedCamera() }
    }

    private fun cameraId(type: CameraType): Int? {
        val facing = if (type == CameraType.FRONT_CAMERA) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val info = Camera.CameraInfo()
        // Returns the first id with the wanted facing, or null when there is none; the one
        // CameraInfo is overwritten for each id in turn.
        return (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing }
    }

    private fun open(type: CameraType): Boolean {
        // Lets go of any camera already held before opening another.
        release()
        val info = Camera.CameraInfo()
        val id = cameraId(type)
        if (id == null) {
            fail(CameraError.NO_CAMERA, "no ${type.name.lowercase()} on this device")
            return false
        }
        return try {
            Camera.getCameraInfo(id, info)
            val opened = Camera.open(id)
            val parameters = opened.parameters
            // Takes the largest supported size by pixel area, e.g. 1920x1080 over 1280x720; with
            // no list the camera's default size stays.
            val size = parameters.supportedPreviewSizes?.maxByOrNull { it.width * it.height }
            if (size != null) parameters.setPreviewSize(size.width, size.height)
            parameters.previewFormat = android.graphics.ImageFormat.NV21
            opened.parameters = parameters
            // Reads back the size the camera actually applied, falling back to the requested size
            // and then to 0.
            previewWidth = opened.parameters.previewSize?.width ?: size?.width ?: 0
            previewHeight = opened.parameters.previewSize?.height ?: size?.height ?: 0
            hardwareOrientation = orientation(info)
            // The front preview is mirrored, so its display rotation is the inverse: a frame
            // orientation of 270 gives a display rotation of 90.
            opened.setDisplayOrientation(if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - hardwareOrientation) % 360 else hardwareOrientation)
            // These are set only after every step has worked; on an exception camera stays null
            // from release.
            camera = opened
            cameraType = type
            true
        } catch (e: Exception) {
            fail(CameraError.OPEN_FAILED, e.message ?: "")
            false
        }
    }

    private fun orientation(info: Camera.CameraInfo): Int {
        // Combines the sensor's mounting angle with the current screen rotation, in opposite
        // directions for front and back.
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        val degrees = when (rotation) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }
        // Example: a back sensor at 90 on a screen turned to 90 gives 0; a front sensor at 270 on
        // an upright screen gives 270.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (info.orientation + degrees) % 360
        else (info.orientation - degrees + 360) % 360
    }

    private fun fail(error: CameraError, description: String) {
        // The event is published right away on the calling thread, and the error reaches the
        // delegate later on the main thread.
        delegate.onCameraEvent(CameraFailed(description))
        mainHandler.post { delegate.onCameraError(error, description) }
    }

    override fun start(cameraType: CameraType): Boolean {
        // Reopens only when no camera is held or the facing differs; a failed open has already
        // reported its error.
        if ((camera == null || cameraType != this.cameraType) && !open(cameraType)) return false
        val camera = camera ?: return false
        return try {
            // Reset so that every start reports onFirstFrameCaptured once again.
            firstFrame = true
            camera.setPreviewCallback { data, _ ->
                if (firstFrame) {
                    firstFrame = false
                    delegate.onFirstFrameCaptured()
                }
                delegate.onFrameCaptured(data, hardwareOrientation)
            }
            // When the surface does not exist yet, surfaceCreated attaches it once it appears.
            if (surfaceView.holder.surface?.isValid == true) camera.setPreviewDisplay(surfaceView.holder)
            camera.startPreview()
            true
        } catch (e: Exception) {
            fail(CameraError.START_FAILED, e.message ?: "")
            false
        }
    }

    override fun turnOnFlash() = setFlash(Camera.Parameters.FLASH_MODE_TORCH)

    override fun turnOffFlash() = setFlash(Camera.Parameters.FLASH_MODE_OFF)

    private fun setFlash(mode: String) {
        val camera = camera ?: return
        val parameters = camera.parameters
        // A mode the camera does not list, such as torch on a camera without a flash, is skipped
        // without any report.
        if (parameters.supportedFlashModes?.contains(mode) == true) {
            parameters.flashMode = mode
            camera.parameters = parameters
        }
    }

    override fun finish() {
        // Drops a pending onInitializedCamera or onCameraError so that nothing reaches the
        // delegate after finish.
        mainHandler.removeCallbacksAndMessages(null)
        release()
        preview.removeView(surfaceView)
    }

    private fun release() {
        // The frame callback is cleared before the preview stops, so no frame is delivered for a
        // released camera.
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // Does nothing when no camera is open yet; start attaches the surface itself in that
            // case.
            camera?.setPreviewDisplay(holder)
        } catch (e: Exception) {
            delegate.onSurfaceChangedError()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}
