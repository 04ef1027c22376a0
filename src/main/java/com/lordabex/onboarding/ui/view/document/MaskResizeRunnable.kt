/*
 * Shrinks the document mask in steps on the main handler. Each run takes 0.01 off the shared
 * aspect ratio, resizes the mask and reposts itself after 40 ms until the target is passed.
 */
package com.lordabex.onboarding.ui.view.document

import android.os.Handler

import com.lordabex.onboarding.ux.UXDocumentMaskView

import kotlin.jvm.internal.Ref

@Suppress("DuplicatedCode")
internal class MaskResizeRunnable(
    private val aspectRatio: Ref.FloatRef,
    private val activity: AnyDocumentCaptureActivity,
    private val finalAspectRatio: Float,
    private val mainHandler: Handler,
    private val manual: Boolean,
    private val config: AnyDocumentViewConfig
) : Runnable {

    override fun run() {
        aspectRatio.element = aspectRatio.element - 0.01f
        activity.mUXDocumentMaskView?.changeSize(aspectRatio.element)
        // The check comes after the decrement, so the last size applied is just below
        // finalAspectRatio.
        if (aspectRatio.element >= finalAspectRatio) {
            mainHandler.postDelayed(this, 40)
        } else {
            // Only a non-manual run readjusts the progress bar when the shrinking ends.
            if (!manual) {
                activity.readjustProgressBar(config)
            }
        }
    }
}
