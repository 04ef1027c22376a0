// Stand-in for ML Kit custom image labeling (com.google.mlkit:image-labeling-custom), which no
// registry serves here. It has only the members this project calls. It runs no model: every
// request fails with UnsupportedOperationException, as a labeler without its model would.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions
import java.io.Closeable

class ImageLabel(val text: String, val confidence: Float, val index: Int)

class ImageLabeler internal constructor(val options: CustomImageLabelerOptions) : Closeable {
    fun process(image: InputImage): Task<List<ImageLabel>> =
        Tasks.forException(UnsupportedOperationException("custom image labeling is not available"))

    /**
     * Closing frees nothing here, while ML Kit's labeler releases its loaded model on close.
     */
    override fun close() {}
}

object ImageLabeling {
    fun getClient(options: CustomImageLabelerOptions): ImageLabeler = ImageLabeler(options)
}
