/*
 * Defines the contract between screens and document detectors: a config fixed when a detector is
 * built, a boolean result, and an outcome that is either Success or Failure. Because
 * DetectionOutcome is sealed, callers can handle both cases in an exhaustive when without an else
 * branch.
 */
package com.lordabex.onboarding.services.documentdetector.domain

import android.graphics.Rect
import com.lordabex.onboarding.api.DocumentProperties
import com.lordabex.onboarding.api.DocumentSide
import com.lordabex.onboarding.mlkit.FrameMetadata

/** What a detector looks for: one side of a document inside [guidesRect], in upright frame pixels. */
class DocumentDetectorConfig(
    val documentSide: DocumentSide,
    val documentProperties: DocumentProperties,
    val frameMetadata: FrameMetadata,
    val guidesRect: Rect
)

class DocumentDetectorResult(val detected: Boolean)

sealed class DetectionOutcome
class Success(val value: DocumentDetectorResult) : DetectionOutcome()
class Failure(val reason: Exception) : DetectionOutcome()

/** Decides from a camera frame (NV21) whether the document is in the guides; answers on the main thread. */
interface DocumentDetectorService {
    fun process(data: ByteArray, callback: (DetectionOutcome) -> Unit)
}
