/*
 * Carries one frame's sensor size, rotation and camera through a builder whose setters return it
 * for chaining. Unset fields stay 0, and a zero width or height makes BitmapUtils.getBitmap return
 * null.
 */
package com.lordabex.onboarding.mlkit

/** The size of a camera frame as the sensor delivers it, its rotation to upright and the camera it comes from. */
class FrameMetadata private constructor(val width: Int, val height: Int, val rotation: Int, val cameraFacing: Int) {

    class Builder {
        private var width = 0
        private var height = 0
        private var rotation = 0
        private var cameraFacing = 0

        fun setWidth(width: Int) = apply { this.width = width }
        fun setHeight(height: Int) = apply { this.height = height }
        fun setRotation(rotation: Int) = apply { this.rotation = rotation }
        fun setCameraFacing(cameraFacing: Int) = apply { this.cameraFacing = cameraFacing }
        fun build() = FrameMetadata(width, height, rotation, cameraFacing)
    }
}
