/*
 * Picks the capture camera implementation for a type; the single type maps to AliceCaptureCamera1,
 * which takes the preview before the delegate.
 */
package com.lordabex.onboarding.camera

import android.content.Context
import android.widget.FrameLayout
import com.lordabex.onboarding.camera.domain.AliceCaptureCameraDelegate
import com.lordabex.onboarding.camera.domain.IAliceCaptureCamera
import com.lordabex.onboarding.camera.infrastructure.AliceCaptureCamera1

enum class AliceCameraType { ANDROID_CAMERA1 }

object AliceCameraFactoryProvider {
    /**
     * The when is exhaustive over the enum, so a new camera type fails to compile until it is
     * mapped here.
     */
    fun get(type: AliceCameraType, context: Context, delegate: AliceCaptureCameraDelegate, preview: FrameLayout): IAliceCaptureCamera =
        when (type) {
            AliceCameraType.ANDROID_CAMERA1 -> AliceCaptureCamera1(context, preview, delegate)
        }
}
