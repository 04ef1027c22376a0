/*
 * Runs the any-document capture screen as a phase machine fed by camera frames on the main thread.
 * Frames first go to the server's identify call until a type is found, the unidentified answers
 * run out or a 12 s timer fires. Then prepare creates the document and reads its properties, and
 * capture builds an on-device detector for one side whose detected frames are sent with
 * addDocument. requestInFlight allows only one request at a time, and callbacks check the phase so
 * that late answers are dropped. The activity observes the LiveData fields and calls back through
 * the public methods.
 */
package com.lordabex.onboarding.ui.viewmodel.document

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentProperties
import com.lordabex.onboarding.api.DocumentSide
import com.lordabex.onboarding.api.DocumentStageConfig
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.camera.AliceCameraFactoryProvider
import com.lordabex.onboarding.camera.AliceCameraType
import com.lordabex.onboarding.camera.domain.AliceCaptureCameraDelegate
import com.lordabex.onboarding.camera.domain.CameraType
import com.lordabex.onboarding.camera.domain.IAliceCaptureCamera
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.client.OnboardingClient.Response
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.data.CredentialsType
import com.lordabex.onboarding.events.Event
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.new_.doccapture.debug.DocAutoSent
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocReadStarted
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocRecognitionIdentified
import com.lordabex.onboarding.mlkit.BitmapUtils
import com.lordabex.onboarding.mlkit.FrameMetadata
import com.lordabex.onboarding.services.documentdetector.domain.DocumentDetectorConfig
import com.lordabex.onboarding.services.documentdetector.domain.Success
import com.lordabex.onboarding.services.documentdetector.infrastructure.FaceTextDocumentDetectorService
import com.lordabex.onboarding.ui.view.document.AnyDocumentCaptureActivity
import com.lordabex.onboarding.ui.view.document.AnyDocumentViewConfig
import com.lordabex.onboarding.ui.view.document.PoweredByStyle
import com.lordabex.onboarding.ui.view.document.ResetProgressAction
import com.lordabex.onboarding.ui.view.document.ResultFinisher
import com.lordabex.onboarding.utils.AddDocumentFeedback
import com.lordabex.onboarding.utils.AddDocumentFeedbackManager
import com.lordabex.onboarding.utils.IdentifyFeedback
import com.lordabex.onboarding.ux.GuidesOrientation
import com.lordabex.onboarding.ux.UXDocumentMaskView
import com.lordabex.onboarding.ux.UXSize
import org.json.JSONObject
import kotlin.math.max

/**
 * Captures any document: first the server identifies the frames inside the wide guides, then the
 * identified type's sides are captured as the document capturer does (automatically when the
 * document is inside the guides, or with the shutter), front then back.
 */
class AnyDocumentCaptureViewModel : ViewModel(), AliceCaptureCameraDelegate {
    /**
     * Each LiveData is a command to the activity and is set with value, which LiveData allows only
     * on the main thread.
     */
    val initIdentifyUX = MutableLiveData<Pair<AnyDocumentViewConfig, DocumentConfig>>()
    val setAddDocumentUX = MutableLiveData<Triple<AnyDocumentViewConfig, DocumentConfig, Boolean>>()
    val processFinished = MutableLiveData<AnyDocumentViewConfig>()
    val showFeedback = MutableLiveData<Triple<AddDocumentFeedback, AnyDocumentViewConfig, DocumentConfig>>()
    val progressBar = MutableLiveData<Int>()
    val identifyFeedback = MutableLiveData<Pair<IdentifyFeedback, ArrayList<DocumentType>>>()
    val showManualCapture = MutableLiveData<AnyDocumentViewConfig>()
    val manualFrameCaptured = MutableLiveData<Triple<ByteArray, FrameMetadata, AnyDocumentViewConfig>>()
    val showFrontCapturedAnimation = MutableLiveData<AnyDocumentViewConfig>()
    val showTurnDocumentAnimation = MutableLiveData<Triple<AnyDocumentViewConfig, DocumentConfig, Boolean>>()
    val hideTurnDocumentAnimation = MutableLiveData<Unit>()

    /**
     * STARTING lasts until the camera is up. PAUSED stops frame handling while an alert, an
     * animation or an error wait is showing. FINISHED ends capture.
     */
    private enum class Phase { STARTING, IDENTIFYING, PREPARING, CAPTURING, PAUSED, FINISHED }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val publisher get() = EventPublisher.getInstance()
    private val feedbackManager = AddDocumentFeedbackManager()
    private lateinit var activity: AnyDocumentCaptureActivity
    private lateinit var preview: FrameLayout
    private lateinit var client: OnboardingClient
    private var clientConfig: ClientConfig? = null
    private lateinit var issuingCountry: String
    private var stageConfig = DocumentStageConfig()
    private var allowedTypes = ArrayList<DocumentType>()
    private var camera: IAliceCaptureCamera? = null
    private var phase = Phase.STARTING
    /**
     * Once set, manual is never cleared. From then on frames are only grabbed on the shutter and
     * never sent automatically.
     */
    private var manual = false
    private var grabNextFrame = false
    /**
     * Set while an identify or addDocument request is open, so that frames cannot start a second
     * one.
     */
    private var requestInFlight = false
    /**
     * Counts unidentified answers in the current identifying round; startIdentifying resets it.
     */
    private var identifyAnswers = 0
    /**
     * Counts failed identifications for the life of the screen and is never reset, so once past
     * the threshold the manual variant keeps showing.
     */
    private var identifyAlerts = 0
    /**
     * Keeps a run of errors to one alert; only a successful identify answer clears it.
     */
    private var errorShown = false
    private var type = DocumentType.DOCUMENT
    private var side = DocumentSide.FRONT
    private var documentId: String? = null
    private var properties = DocumentProperties()
    private var partialCaptures = 0
    /**
     * Holds the frame frozen by the shutter until sendManualFrame sends it.
     */
    private var frozenFrame: ByteArray? = null
    private lateinit var metadata: FrameMetadata
    private lateinit var viewConfig: AnyDocumentViewConfig
    private var detector: FaceTextDocumentDetectorService? = null
    /**
     * Fires only if automatic identifying is still going on; startIdentifying, prepare and
     * identifyFailed remove it first.
     */
    private val timeout = Runnable { if (phase == Phase.IDENTIFYING && !manual) identifyFailed(IdentifyFeedback.TIMEOUT) }

    /**
     * Rebuilt on every read from the current type, side, country and document id; the one country
     * fills both country arguments.
     */
    private val documentConfig get() = DocumentConfig(type, side, issuingCountry, issuingCountry, documentId)

    /**
     * This must run before the camera reports ready, because the delegate callbacks use the
     * client, config and preview set here. A missing client makes the !! throw. The country falls
     * back to AUTO, and an absent allowed list stays empty, which later accepts any type.
     */
    fun start(context: Context, preview: FrameLayout, intent: Intent) {
        activity = context as AnyDocumentCaptureActivity
        this.preview = preview
        client = intent.getParcelableExtra("client")!!
        clientConfig = Gson().fromJson(intent.getStringExtra("clientConfig"), ClientConfig::class.java)
        issuingCountry = intent.getStringExtra("issuingCountry") ?: "AUTO"
        stageConfig = intent.getParcelableExtra("documentStageConfig") ?: DocumentStageConfig()
        @Suppress("UNCHECKED_CAST")
        allowedTypes = (intent.getSerializableExtra("allowedTypes") as? ArrayList<DocumentType>) ?: ArrayList()
        camera = AliceCameraFactoryProvider.get(AliceCameraType.ANDROID_CAMERA1, context, this, preview)
    }

    /** The geometry of the guides for [aspectRatio], on the screen and in the upright camera frame. */
    private fun viewConfig(aspectRatio: Float): AnyDocumentViewConfig {
        val parent = preview.parent as View
        val metrics = preview.resources.displayMetrics
        // Falls back to the display size while the parent is not laid out yet and reports zero.
        val canvas = UXSize(parent.width.takeIf { it > 0 } ?: metrics.widthPixels, parent.height.takeIf { it > 0 } ?: metrics.heightPixels)
        val guides = UXDocumentMaskView.guidesRect(canvas, aspectRatio, GuidesOrientation.HORIZONTAL)
        val style = when {
            clientConfig?.hasFeature("white_label") == true -> PoweredByStyle.WHITE_LABEL
            // A missing config also lands here, because null is not PRODUCTION, so it shows the
            // test warning.
            clientConfig?.credentialsType != CredentialsType.PRODUCTION -> PoweredByStyle.TEST_WARNING
            else -> PoweredByStyle.VISIBLE
        }
        return AnyDocumentViewConfig(guides, Size(canvas.width, canvas.height), false, style)
    }

    /** The guides in the upright camera frame: the preview fills the width and is centred vertically. */
    private fun cameraRect(config: AnyDocumentViewConfig): Rect {
        val camera = camera!!
        // For example, a frame width of 720 on a 1080 x 2160 canvas gives a scale of 0.667. The
        // offset is then (1280 - 1440) / 2 = -80 for a frame height of 1280, so a guide top of 600
        // maps to 400 - 80 = 320.
        val scale = camera.imageResolutionWidth / config.canvasSize.width.toFloat()
        val offset = ((camera.imageResolutionHeight - config.canvasSize.height * scale) / 2).toInt()
        val guides = config.documentGuidesDisplayRect
        return Rect((guides.left * scale).toInt(), (guides.top * scale).toInt() + offset, (guides.right * scale).toInt(), (guides.bottom * scale).toInt() + offset)
    }

    override fun onInitializedCamera() {
        val camera = camera ?: return
        // If the camera fails to start nothing else happens: no identify screen and no
        // identifying.
        if (!camera.start(CameraType.BACK_CAMERA)) return
        metadata = FrameMetadata.Builder().setWidth(camera.imageResolutionHeight).setHeight(camera.imageResolutionWidth)
            .setRotation(camera.hardwareOrientation).setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK).build()
        viewConfig = viewConfig(IDENTIFY_RATIO)
        initIdentifyUX.value = Pair(viewConfig, documentConfig)
        startIdentifying()
    }

    private fun startIdentifying() {
        phase = Phase.IDENTIFYING
        identifyAnswers = 0
        // Removing first leaves only one timer pending, so a retry gets the full 12 s again.
        mainHandler.removeCallbacks(timeout)
        mainHandler.postDelayed(timeout, TIMEOUT_MS)
    }

    override fun onFrameCaptured(data: ByteArray, hardwareOrientation: Int) {
        // Frames are handed to the main thread, so frame handling runs on the same thread as the
        // timers and the LiveData updates.
        mainHandler.post { onFrame(data) }
    }

    private fun onFrame(data: ByteArray) {
        // In manual mode a frame is used only to freeze one after the shutter is pressed, while
        // identifying or capturing; all automatic work is skipped.
        if (manual) {
            if (grabNextFrame && (phase == Phase.CAPTURING || phase == Phase.IDENTIFYING)) {
                grabNextFrame = false
                frozenFrame = data
                manualFrameCaptured.value = Triple(data, metadata, viewConfig)
            }
            return
        }
        // While a request is open, frames are dropped rather than queued.
        if (requestInFlight) return
        when (phase) {
            Phase.IDENTIFYING -> identify(data)
            Phase.CAPTURING -> detector?.process(data) {
                // The detector answers later, so the phase, the mode and the open request are
                // checked again before sending.
                if (it is Success && it.value.detected && phase == Phase.CAPTURING && !manual && !requestInFlight) send(data, false)
            }
            else -> {}
        }
    }

    private fun identify(data: ByteArray) {
        // A frame that cannot be rotated into a JPEG is skipped without a request.
        val jpeg = BitmapUtils.rotateByteArray(data, metadata) ?: return
        requestInFlight = true
        client.identifyDocument(jpeg) { response ->
            requestInFlight = false
            // requestInFlight is cleared before this check, so a late answer that is dropped still
            // frees the next frame.
            if (phase != Phase.IDENTIFYING || manual) return@identifyDocument
            when (response) {
                is Response.Failure -> answerError(response.error)
                is Response.Success -> {
                    errorShown = false
                    val answer = JSONObject(response.message.content)
                    val identified = if (answer.optBoolean("identified")) DocumentType.value(answer.getString("type")) else null
                    when {
                        // An identified type that is missing from a non-empty allowed list fails
                        // at once, while an empty list accepts any type.
                        identified != null && allowedTypes.isNotEmpty() && identified !in allowedTypes ->
                            identifyFailed(IdentifyFeedback.UNACCEPTED_DOCUMENT)
                        identified != null -> {
                            publisher?.publish(DocRecognitionIdentified("${answer.getString("type")}_${answer.optString("issuing_country")}"))
                            // The server's country replaces the current one only when it is
                            // non-empty.
                            answer.optString("issuing_country").takeIf { it.isNotEmpty() }?.let { issuingCountry = it }
                            prepare(identified)
                        }
                        // Only unidentified answers count; with the limit at 3, the third such
                        // answer in a round fails identification.
                        ++identifyAnswers >= UNIDENTIFIED_ANSWERS -> identifyFailed(IdentifyFeedback.UNIDENTIFIED_DOCUMENT)
                    }
                }
            }
        }
    }

    /** Pauses and shows why; the _WITH_MANUAL form once the stage's attempts before manual capture are used. */
    private fun identifyFailed(feedback: IdentifyFeedback) {
        phase = Phase.PAUSED
        mainHandler.removeCallbacks(timeout)
        // With attemptsToShowManualAlert at 2, the first failure shows the plain feedback and the
        // second and later ones the _WITH_MANUAL form; a value of 0 never switches.
        identifyAlerts++
        val withManual = stageConfig.attemptsToShowManualAlert != 0 && identifyAlerts >= stageConfig.attemptsToShowManualAlert
        val shown = if (withManual) IdentifyFeedback.valueOf("${feedback.name}_WITH_MANUAL") else feedback
        // An empty allowed list is shown as every type except the generic DOCUMENT.
        identifyFeedback.value = Pair(shown, ArrayList(allowedTypes.ifEmpty { DocumentType.values().filter { it != DocumentType.DOCUMENT } }))
    }

    /** A connection or server error is shown once; identification or capture goes on a moment later. */
    private fun answerError(error: OnboardingError) {
        if (!errorShown) {
            errorShown = true
            val feedback = if (error is OnboardingError.ConnectionError) IdentifyFeedback.CONNECTION_ERROR else IdentifyFeedback.SERVER_ERROR
            identifyFeedback.value = Pair(feedback, allowedTypes)
        }
        // The phase at the time of the error is saved and put back after 3 s, unless something
        // else changed the phase in the meantime.
        val resumed = phase
        phase = Phase.PAUSED
        mainHandler.postDelayed({ if (phase == Phase.PAUSED) phase = resumed }, ERROR_PAUSE_MS)
    }

    /**
     * A retry restarts only the round and the timer; the alert count keeps growing.
     */
    fun identifyRetryPressed() = startIdentifying()

    /** The manual path after a failed identification: the user chose the type. */
    fun selectDocumentType(type: DocumentType) = prepare(type)

    /** Makes the document on the server and reads its properties, then captures its front. */
    private fun prepare(type: DocumentType) {
        this.type = type
        phase = Phase.PREPARING
        // The identify timer is cancelled so it is not left pending while preparing.
        mainHandler.removeCallbacks(timeout)
        client.createDocument(documentConfig) { created ->
            if (created !is Response.Success) return@createDocument answerPreparing((created as Response.Failure).error, type)
            // The created document's id is used by every later addDocument call and by
            // documentConfig.
            documentId = JSONObject(created.message.content).getString("document_id")
            client.documentProperties(type, issuingCountry) { response ->
                if (response !is Response.Success) return@documentProperties answerPreparing((response as Response.Failure).error, type)
                properties = DocumentProperties().apply { parse(JSONObject(response.message.content)) }
                publisher?.publish(DocReadStarted())
                // The guides narrow to the capture ratio before the front detector is built,
                // because capture takes its camera rectangle from this config.
                viewConfig = viewConfig(CAPTURE_RATIO)
                capture(DocumentSide.FRONT)
                setAddDocumentUX.value = Triple(viewConfig, documentConfig, false)
                // In manual mode the shutter is shown straight away for the front.
                if (manual) showManualCapture.value = viewConfig
            }
        }
    }

    private fun answerPreparing(error: OnboardingError, type: DocumentType) {
        answerError(error)
        // This retry and answerError's restore are posted with the same delay. The restore was
        // posted first, so it runs first and puts PREPARING back, and the retry then passes its
        // check.
        mainHandler.postDelayed({ if (phase == Phase.PREPARING || phase == Phase.PAUSED) prepare(type) }, ERROR_PAUSE_MS)
    }

    private fun capture(side: DocumentSide) {
        this.side = side
        // Each side starts with a fresh partial count, fresh feedback counters and a detector for
        // that side's guides.
        partialCaptures = 0
        feedbackManager.resetCounters()
        detector = FaceTextDocumentDetectorService(DocumentDetectorConfig(side, properties, metadata, cameraRect(viewConfig)))
        phase = Phase.CAPTURING
    }

    private fun send(frame: ByteArray, manualCapture: Boolean) {
        val jpeg = BitmapUtils.rotateByteArray(frame, metadata) ?: return
        val region = cameraRect(viewConfig).let {
            // The region sent is the guides widened on every side by 3% of the frame width, 32 px
            // for a width of 1080, with left and right kept inside the frame.
            val margin = (camera!!.imageResolutionWidth * 0.03).toInt()
            Rect(max(0, it.left - margin), it.top - margin, minOf(camera!!.imageResolutionWidth, it.right + margin), it.bottom + margin)
        }
        requestInFlight = true
        client.addDocument(jpeg, side, documentId!!, null, manualCapture, null, region) { response ->
            requestInFlight = false
            if (phase != Phase.CAPTURING) return@addDocument
            // Answers that arrive after a pause or a phase change are dropped, and a side the
            // server already has counts as accepted.
            when (response) {
                is Response.Failure ->
                    if (response.error is OnboardingError.DataAlreadyExistsError) sideAccepted(manualCapture) else answerError(response.error)
                is Response.Success -> when (response.message.statusCode) {
                    200 -> sideAccepted(manualCapture)
                    // A 206 moves the progress bar on by one partial capture, and capture goes on.
                    206 -> progressBar.value = ++partialCaptures
                    // These codes feed the feedback manager. A manual send always shows feedback,
                    // while an automatic one shows it only once the manager asks for it. Any other
                    // code changes nothing.
                    211, 212, 213, 214 -> {
                        feedbackManager.updateCounter(response.message.statusCode)
                        if (manualCapture || feedbackManager.isNecessaryToShowAlert()) {
                            phase = Phase.PAUSED
                            showFeedback.value = Triple(feedbackManager.feedbackToShow(type, side, issuingCountry), viewConfig, documentConfig)
                        }
                    }
                }
            }
        }
    }

    private fun sideAccepted(manualCapture: Boolean) {
        // Only automatic sends publish DocAutoSent.
        if (!manualCapture) publisher?.publish(DocAutoSent(documentId!!, side.description()))
        phase = Phase.PAUSED
        // A passport ends after the front; every other type goes on to its back through the front
        // animation.
        if (side == DocumentSide.FRONT && type != DocumentType.PASSPORT) {
            showFrontCapturedAnimation.value = viewConfig
        } else {
            phase = Phase.FINISHED
            processFinished.value = viewConfig
        }
    }

    /** After the front's check mark: the turn animation, then the back. */
    fun frontCapturedProcessed() {
        ResetProgressAction(activity)()
        // capture builds the back's detector and sets CAPTURING, so PAUSED is set afterwards to
        // hold frames until the turn animation ends 2 s later.
        capture(DocumentSide.BACK)
        phase = Phase.PAUSED
        showTurnDocumentAnimation.value = Triple(viewConfig, documentConfig, manual)
        mainHandler.postDelayed({
            hideTurnDocumentAnimation.value = Unit
            // Capture resumes only if nothing else changed the phase during the animation.
            if (phase == Phase.PAUSED) phase = Phase.CAPTURING
        }, TURN_ANIMATION_MS)
    }

    fun processFinished() = ResultFinisher(activity)()

    fun setManualCapture() {
        manual = true
        grabNextFrame = false
        // A pause resumes capturing only when a document already exists. Before that the phase
        // stays paused, and shutter grabs are ignored until a type is chosen.
        if (phase == Phase.PAUSED && documentId != null) phase = Phase.CAPTURING
        showManualCapture.value = viewConfig
    }

    fun captureButtonPressed() {
        // The next frame taken while identifying or capturing is frozen and shown; only
        // sendManualFrame sends it.
        grabNextFrame = true
    }

    fun sendManualFrame() {
        // Nothing is sent until the shutter has frozen a frame.
        val frame = frozenFrame ?: return
        send(frame, true)
    }

    /** Retry in the capture feedback: automatic capture starts over, or the shutter comes back. */
    fun retryButton() {
        // Feedback counters start over so the alert threshold counts afresh from this retry.
        feedbackManager.resetCounters()
        phase = Phase.CAPTURING
        if (manual) showManualCapture.value = viewConfig
    }

    /**
     * Camera errors take the same alert-and-pause path as network errors, as an unknown error.
     */
    override fun onCameraError(errorType: AliceCaptureCameraDelegate.CameraError, errorDescription: String) =
        answerError(OnboardingError.UnknownError(0, errorDescription))

    override fun onFirstFrameCaptured() {}
    override fun onCameraEvent(event: Event) { publisher?.publish(event) }
    override fun onBitmapCaptured(data: Bitmap, hardwareOrientation: Int) {}
    override fun onSurfaceChangedError() {}

    /**
     * Pending timers and delayed resumes are dropped and the camera is released when the view
     * model goes away.
     */
    override fun onCleared() {
        mainHandler.removeCallbacksAndMessages(null)
        camera?.finish()
        camera = null
    }

    companion object {
        /**
         * Ratios passed to guidesRect: the larger one is used for identifying and the smaller for
         * capturing sides.
         */
        const val IDENTIFY_RATIO = 0.84f
        const val CAPTURE_RATIO = 0.64f
        const val UNIDENTIFIED_ANSWERS = 3
        const val TIMEOUT_MS = 12_000L
        const val ERROR_PAUSE_MS = 3_000L
        const val TURN_ANIMATION_MS = 2_000L
    }
}
