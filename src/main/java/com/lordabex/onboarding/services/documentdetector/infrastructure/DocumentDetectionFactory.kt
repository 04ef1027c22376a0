/*
 * Picks a document detector by an implementation chosen up front and builds it from one config.
 * The contrast detector computes on the calling thread and posts its answer to the main thread.
 * The ML Kit detector hands the frame to a processor and turns the verdict into a boolean. Only
 * the ML Kit detector uses the context.
 */
package com.lordabex.onboarding.services.documentdetector.infrastructure

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lordabex.onboarding.mlkit.documentdetection.DocumentDetectorPrediction
import com.lordabex.onboarding.mlkit.documentdetection.DocumentDetectorProcessor
import com.lordabex.onboarding.mlkit.documentdetection.DocumentResult
import com.lordabex.onboarding.services.documentdetector.domain.DetectionOutcome
import com.lordabex.onboarding.services.documentdetector.domain.DocumentDetectorConfig
import com.lordabex.onboarding.services.documentdetector.domain.DocumentDetectorResult
import com.lordabex.onboarding.services.documentdetector.domain.DocumentDetectorService
import com.lordabex.onboarding.services.documentdetector.domain.Failure
import com.lordabex.onboarding.services.documentdetector.domain.Success
import kotlin.math.sqrt

class DocumentDetectionFactory(private val implementation: DocumentDetectorImplementation) {

    enum class DocumentDetectorImplementation { FaceTextDocumentDetectorService, MLKitDocumentDetectorService }

    fun create(config: DocumentDetectorConfig, context: Context): DocumentDetectorService = when (implementation) {
        DocumentDetectorImplementation.FaceTextDocumentDetectorService -> FaceTextDocumentDetectorService(config)
        DocumentDetectorImplementation.MLKitDocumentDetectorService -> MLKitDocumentDetectorService(config, context)
    }
}

/**
 * Finds a document by what it prints: the brightness inside the guides varies as text and photos
 * do, where an empty background is flat. It reads the frame's brightness plane only.
 */
class FaceTextDocumentDetectorService(private val config: DocumentDetectorConfig) : DocumentDetectorService {
    /**
     * Bound to the main looper, so every answer runs on the main thread whichever thread calls
     * process.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun process(data: ByteArray, callback: (DetectionOutcome) -> Unit) {
        // An exception from contrast, such as a frame shorter than its metadata says, becomes a
        // Failure instead of reaching the caller.
        val outcome = try {
            Success(DocumentDetectorResult(contrast(data) >= MIN_CONTRAST))
        } catch (e: Exception) {
            Failure(e)
        }
        mainHandler.post { callback(outcome) }
    }

    /** The standard deviation of the brightness inside the guides. */
    fun contrast(data: ByteArray): Double {
        val metadata = config.frameMetadata
        val width = metadata.width
        val height = metadata.height
        // Only the brightness plane is read, so width * height bytes are enough.
        require(data.size >= width * height) { "the frame is smaller than $width x $height" }
        val rect = config.guidesRect
        var sum = 0.0
        var squares = 0.0
        var count = 0
        // Sampling every fourth pixel in both directions reads about a sixteenth of the guides; a
        // 400 by 240 rect gives 100 * 60 = 6000 samples.
        for (y in rect.top until rect.bottom step STEP) for (x in rect.left until rect.right step STEP) {
            // Upright (x, y) to the sensor's frame
            val (rawX, rawY) = when (metadata.rotation) {
                // With a 640 by 480 sensor frame turned 90 degrees, upright (0, 0) reads sensor
                // pixel (0, 479).
                90 -> Pair(y, height - 1 - x)
                180 -> Pair(width - 1 - x, height - 1 - y)
                270 -> Pair(width - 1 - y, x)
                else -> Pair(x, y)
            }
            if (rawX !in 0 until width || rawY !in 0 until height) continue
            val luminance = (data[rawY * width + rawX].toInt() and 0xFF).toDouble()
            sum += luminance
            squares += luminance * luminance
            count++
        }
        // An empty rect, or one wholly outside the frame, gives 0, which is below MIN_CONTRAST and
        // counts as no document.
        if (count == 0) return 0.0
        val mean = sum / count
        // Variance is the mean of squares minus the squared mean. Samples 0 and 40 give 800 - 400
        // = 400, a deviation of 20, just enough to count.
        return sqrt(squares / count - mean * mean)
    }

    companion object {
        const val MIN_CONTRAST = 20.0
        private const val STEP = 4
    }
}

/** Asks the downloaded ML Kit model whether the frame shows a document. */
class MLKitDocumentDetectorService(private val config: DocumentDetectorConfig, context: Context) : DocumentDetectorService {
    private val processor = DocumentDetectorProcessor(context)

    override fun process(data: ByteArray, callback: (DetectionOutcome) -> Unit) = processor.process(data, config.frameMetadata, {
        // NOT_SURE and BACKGROUND both report false whatever the confidence, and the cast expects
        // the processor to return a DocumentResult.
        callback(Success(DocumentDetectorResult((it as DocumentResult).prediction == DocumentDetectorPrediction.DOCUMENT)))
    }, { callback(Failure(it)) })
}
