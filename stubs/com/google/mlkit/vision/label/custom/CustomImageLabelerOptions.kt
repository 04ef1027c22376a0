// Stand-in for ML Kit's CustomImageLabelerOptions (image-labeling-custom is not served here):
// the builder members this project calls, keeping the values it is given.
package com.google.mlkit.vision.label.custom

import com.google.mlkit.common.model.LocalModel

class CustomImageLabelerOptions private constructor(
    val localModel: LocalModel,
    val confidenceThreshold: Float,
    val maxResultCount: Int
) {
    class Builder(private val localModel: LocalModel) {
        private var confidenceThreshold = 0f
        private var maxResultCount = 10
        fun setConfidenceThreshold(threshold: Float) = apply { confidenceThreshold = threshold }
        fun setMaxResultCount(count: Int) = apply { maxResultCount = count }
        fun build() = CustomImageLabelerOptions(localModel, confidenceThreshold, maxResultCount)
    }
}
