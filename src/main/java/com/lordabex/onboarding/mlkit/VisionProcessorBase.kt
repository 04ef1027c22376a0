/*
 * Runs ML Kit detection on camera frames given as NV21 byte arrays and on bitmaps, and hands each
 * result to a subclass through onSuccess. Each input kind has its own pipeline with a latest slot
 * and a processing slot, so only one detection per kind is in flight. Frames that arrive during a
 * detection overwrite the latest slot, and only the newest one is processed next. For example, if
 * frames A, B and C arrive while A is running, C is processed after A and B is dropped. Calling
 * stop blocks any new detection, but one that is already running still finishes.
 */
package com.lordabex.onboarding.mlkit

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

abstract class VisionProcessorBase<T>(context: Context) : VisionImageProcessor {

    private val activityManager: ActivityManager
            = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    // To keep the latest images and its metadata.
    private var latestImage: ByteArray? = null
    private var latestImageMetaData: FrameMetadata? = null
    private var latestBmp: Bitmap? = null

    // To keep the images and metadata in process.
    private var processingImage: ByteArray? = null
    private var processingMetaData: FrameMetadata? = null
    private var processingBmp: Bitmap? = null

    /**
     * Once set by stop it is never cleared, so the processor cannot be restarted.
     */
    private var isShutdown: Boolean = false
    /**
     * Holds only the error handler from the most recent process call, and each detection failure
     * invokes whichever handler is stored at that moment.
     */
    private lateinit var error: (Exception) -> Unit

    @Synchronized
    override fun process(
        data: ByteArray,
        frameMetadata: FrameMetadata,
        callback: (MlKitProcessorResult) -> Unit,
        error: (Exception) -> Unit
    ) {
        this.error = error
        latestImage = data
        latestImageMetaData = frameMetadata

        // Both processing slots are null only while no byte-frame detection is running. Otherwise
        // the frame just waits in the latest slot, and the running detection picks it up when it
        // succeeds.
        if (processingImage == null && processingMetaData == null) {
            processLatestImage(callback)
        }
    }

    @Synchronized
    override fun process(
        bitmap: Bitmap,
        callback: ((MlKitProcessorResult) -> Unit),
        error: ((Exception) -> Unit)
    ) {
        this.error = error
        latestBmp = bitmap

        // The bitmap pipeline runs separately from the byte-frame pipeline, so one bitmap and one
        // byte frame can be in detection at the same time.
        if (processingBmp == null ) {
            processLatestBmp(callback)
        }
    }

    /**
     * Moves the latest frame into processing and empties the latest slot. When no frame is
     * waiting, this sets processing back to null, which lets the next process call start detection
     * at once.
     */
    @Synchronized
    private fun processLatestImage(callback: (MlKitProcessorResult) -> Unit) {
        processingImage = latestImage
        processingMetaData = latestImageMetaData

        latestImage = null
        latestImageMetaData = null

        if (processingImage != null && processingMetaData != null && !isShutdown) {
            processImage(processingImage!!, processingMetaData!!, callback)
        }
    }

    /**
     * Follows the same handoff as processLatestImage, moving the latest bitmap into processing or
     * clearing processing to null.
     */
    @Synchronized
    private fun processLatestBmp(callback: ((MlKitProcessorResult) -> Unit)) {
        processingBmp = latestBmp
        latestBmp = null

        if (processingBmp != null && !isShutdown) {
            processBmp(processingBmp!!, callback)
        }
    }

    private fun processImage(
        data: ByteArray,
        frameMetadata: FrameMetadata,
        callback: (MlKitProcessorResult) -> Unit
    ) {
        // Treats the bytes as NV21, using the width, height and rotation from the frame metadata.
        val inputImage =
            InputImage.fromByteArray(
                data,
                frameMetadata.width,
                frameMetadata.height,
                frameMetadata.rotation,
                InputImage.IMAGE_FORMAT_NV21
            )

        requestDetectInImage(inputImage, frameMetadata, callback)
    }

    private fun processBmp(
        data: Bitmap,
        callback: (MlKitProcessorResult) -> Unit
    ) {
        val inputImage = InputImage.fromBitmap(data, 0)

        // The metadata comes from the bitmap's own size, with rotation and camera facing fixed at
        // 0 to match the rotation of 0 given to InputImage.
        val frameMetadata = FrameMetadata.Builder()
            .setWidth(data.getWidth())
            .setHeight(data.getHeight())
            .setRotation(0)
            .setCameraFacing(0).build()

        requestDetectInBmp(inputImage, frameMetadata, callback)
    }

    private fun requestDetectInImage(
        inputImage: InputImage,
        frameMetadata: FrameMetadata?,
        callback: (MlKitProcessorResult) -> Unit
    ){
        detectInImage(inputImage)
            .addOnSuccessListener { results ->
                onSuccess(results, frameMetadata!!, callback)
                // Runs after onSuccess, so the next waiting frame starts only after the current
                // result has been delivered.
                processLatestImage(callback)
            }
            .addOnFailureListener { e ->
                error.invoke(e)
                // Clearing the slots lets the next process call start a new detection. A frame
                // already waiting in the latest slot is not restarted here.
                processingImage = null
                processingMetaData = null
                Log.e(TAG, e.toString())
                this.onFailure(e)
            }
    }

    private fun requestDetectInBmp(
        inputImage: InputImage,
        frameMetadata: FrameMetadata?,
        callback: (MlKitProcessorResult) -> Unit
    ){
        detectInImage(inputImage)
            .addOnSuccessListener { results ->
                onSuccess(results, frameMetadata!!, callback)
                // Chains to the next waiting bitmap, or clears processingBmp when no bitmap is
                // waiting.
                processLatestBmp(callback)
            }
            .addOnFailureListener { e ->
                error.invoke(e)
                // Lets the next bitmap passed to process start detection again after this failure.
                processingBmp = null
                Log.e(TAG, e.toString())
                this.onFailure(e)
            }
    }

    protected abstract fun onSuccess(
        results: T,
        frameMetadata: FrameMetadata,
        callback: (MlKitProcessorResult) -> Unit
    )

    protected abstract fun onFailure(e: Exception)

    protected abstract fun detectInImage(image: InputImage): Task<T>

    /**
     * Checked only when a pending frame or bitmap is about to start detection, so a detection
     * already running still reaches onSuccess or onFailure.
     */
    override fun stop() {
        isShutdown = true
    }

    companion object {
        const val TAG = "VisionProcessorBase"
    }
}
