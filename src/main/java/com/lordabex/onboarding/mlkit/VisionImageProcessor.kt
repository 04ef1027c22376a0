/*
 * Detectors take either NV21 camera bytes with their metadata or a bitmap, and answer through the
 * callback or the error function.
 */
package com.lordabex.onboarding.mlkit

import android.graphics.Bitmap

/** Runs a detector over camera frames (NV21) or bitmaps. */
interface VisionImageProcessor {
    fun process(data: ByteArray, frameMetadata: FrameMetadata, callback: (MlKitProcessorResult) -> Unit, error: (Exception) -> Unit)

    fun process(bitmap: Bitmap, callback: (MlKitProcessorResult) -> Unit, error: (Exception) -> Unit)

    fun stop()
}

/** What a processor found in a frame. */
interface MlKitProcessorResult
