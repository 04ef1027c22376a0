/*
 * Classifies camera frames as document or background with a custom image-labeling model fetched
 * through the Firebase model downloader. Creating a processor starts the download, and on success
 * the companion builds one ImageLabeler. The labeler and its closed flag live in the companion, so
 * every instance shares them. detectInImage runs frames through that labeler, and onSuccess turns
 * the top label into a DocumentDetectorPrediction with its confidence and passes it to the
 * callback as a DocumentResult. stop closes the shared labeler and marks it closed, so a later
 * download builds a fresh one.
 */
package com.lordabex.onboarding.mlkit.documentdetection

import android.content.Context
import android.util.Log

import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.new_.common.debug.FirebaseDownloadModelException
import com.lordabex.onboarding.events.new_.common.debug.FirebaseDownloadModelFailed
import com.lordabex.onboarding.mlkit.FrameMetadata
import com.lordabex.onboarding.mlkit.MlKitProcessorResult
import com.lordabex.onboarding.mlkit.VisionProcessorBase
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.ml.modeldownloader.CustomModel
import com.google.firebase.ml.modeldownloader.CustomModelDownloadConditions
import com.google.firebase.ml.modeldownloader.DownloadType
import com.google.firebase.ml.modeldownloader.FirebaseModelDownloader
import com.google.mlkit.common.model.LocalModel
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions

import java.io.IOException

class DocumentDetectorProcessor(context: Context) :
    VisionProcessorBase<List<ImageLabel>>(context) {

    companion object {
        /**
         * Name passed to getModel; the downloader looks the model up by this name.
         */
        private const val MODEL_NAME = "document-background-classifier"
        const val TAG = "DocumentDetectorProcess"
        // Set once the downloaded model has been loaded
        lateinit var labeler: ImageLabeler
        // Set when stop() has closed the labeler, so the next download loads it again
        private var labelerClosed = false
        /**
         * Lets code check whether labeler has been assigned without reading the lateinit property,
         * which throws when it is unassigned.
         */
        private val labelerLoaded get() = this::labeler.isInitialized
        /**
         * Fetched once when the companion initialises; the null-safe calls below skip publishing
         * when it is null.
         */
        private var publisher: IEventPublisher? = EventPublisher.getInstance()

        /**
         * Runs asynchronously, so the labeler only becomes usable once the success listener has
         * run; frames processed before then fail in detectInImage.
         */
        fun downloadModel() {
            // No conditions are set on the builder, so the downloader's defaults apply.
            val conditions = CustomModelDownloadConditions.Builder()
                .build()

            // Exceptions thrown synchronously are caught here and published, for example when no
            // FirebaseApp is registered under the name below. Failures of the download itself
            // reach the failure listener instead.
            try {
                // LOCAL_MODEL_UPDATE_IN_BACKGROUND returns an already downloaded copy when one
                // exists and fetches updates in the background, so a later run may load a newer
                // file.
                FirebaseModelDownloader.getInstance(
                    FirebaseApp.getInstance("ONBOARDING_FIREBASE_APP")
                )
                    .getModel(
                        MODEL_NAME, DownloadType.LOCAL_MODEL_UPDATE_IN_BACKGROUND,
                        conditions
                    )
                    .addOnSuccessListener { model: CustomModel? ->
                        Log.d(TAG, "Document detector model downloaded")
                        // Keeps the existing labeler in place when a later instance downloads
                        // again, unless a stopped processor has closed it.
                        if (!this::labeler.isInitialized || labelerClosed) {
                            loadModel(model!!)
                        }
                    }
                    .addOnFailureListener { e: Exception ->
                        publisher?.publish(FirebaseDownloadModelFailed(e.message.toString()))
                        Log.e(TAG, "Error while downloading a model: $e")
                    }
            } catch (e: Exception) {
                publisher?.publish(FirebaseDownloadModelException(e.message.toString()))
            }
        }

        /**
         * Builds the labeler from the downloaded file at localFilePath. It clears labelerClosed so
         * that a further download leaves this labeler in place and stop can close it again.
         */
        private fun loadModel(model: CustomModel) {
            val localModel = LocalModel.Builder()
                .setAbsoluteFilePath(model.localFilePath!!)
                .build()

            // With threshold 0.5 and one result, only the top label is kept, and labels scoring
            // below 0.5 are dropped. Example: scores 0.45 and 0.55 yield one label at 0.55, while
            // 0.40 and 0.35 yield an empty list.
            val customImageLabelerOptions = CustomImageLabelerOptions.Builder(localModel)
                .setConfidenceThreshold(0.5f)
                .setMaxResultCount(1)
                .build()

            // Assigning here replaces the labeler for every instance at once.
            labeler = ImageLabeling.getClient(customImageLabelerOptions)
            labelerClosed = false
        }
    }

    /**
     * Each new instance triggers a download, but its success listener only loads a model when no
     * labeler exists or the old one was closed.
     */
    init {
        downloadModel()
    }

    /**
     * Reading the lateinit labeler before any model has loaded throws; the catch turns that into a
     * failed Task instead of letting the exception escape.
     */
    override fun detectInImage(image: InputImage): Task<List<ImageLabel>> {
        return try {
            labeler.process(image)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    override fun onSuccess(
        results: List<ImageLabel>,
        frameMetadata: FrameMetadata,
        callback: (result: MlKitProcessorResult) -> Unit
    ) {
        // Example: an empty list gives NOT_SURE with confidence 0, index 1 at 0.82 gives DOCUMENT
        // 0.82, and index 0 at 0.7 gives BACKGROUND 0.7.
        val result: Pair<DocumentDetectorPrediction, Float>
        if(results.isEmpty()){
            result = Pair(DocumentDetectorPrediction.NOT_SURE, 0f)
        } else {
            // Label index 1 is the document class
            result =
                if(results.first().index == 1){
                    Pair(DocumentDetectorPrediction.DOCUMENT, results.first().confidence)
                }
                else {
                    Pair(DocumentDetectorPrediction.BACKGROUND, results.first().confidence)
                }
        }

        Log.d(TAG, result.first.name + " (${result.second})")
        callback(DocumentResult(result.first, result.second))
    }

    /**
     * Only logs the error; nothing is passed to a callback from here.
     */
    override fun onFailure(e: Exception) {
        Log.e(TAG, "Document detection failed $e")
    }

    /**
     * Runs the base stop first, then closes the shared labeler, which affects every instance.
     */
    override fun stop() {
        super.stop()
        // Before the model has loaded there is no labeler to close.
        if (!labelerLoaded) return
        try {
            labeler.close()
            // Marks the labeler closed so the next successful download loads a fresh one, because
            // labelerLoaded stays true after close.
            labelerClosed = true
        } catch (e: IOException) {
            Log.e(TAG, "Exception thrown while trying to close document detector!", e)
        }
    }
}
