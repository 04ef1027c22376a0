/*
 * Runs the capture screen for one side of an identity document, built from the launching intent's
 * extras. Once the camera reports it is initialized, the screen lays out the guides, a template
 * mask, the progress bar, text and buttons over the preview. In AUTO mode each camera frame goes
 * to a document detector, and a positive detection uploads that frame with a crop rectangle around
 * the guides. In MANUAL mode a shutter press freezes a frame, which is uploaded only when the user
 * taps send. Server status codes drive a three-stage progress bar, the guide colour and feedback
 * alerts; a 12-second timer also opens an alert when nothing has been accepted. Shared flags
 * (processFinished, sendingRequest, photoIsCaptured, isChangingOrientation and the dialog's
 * showing state) gate frame handling, uploads and alerts.
 */
package com.lordabex.onboarding.activities.document

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentProperties
import com.lordabex.onboarding.api.DocumentSide
import com.lordabex.onboarding.api.DocumentStageConfig
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.camera.AliceCameraFactoryProvider
import com.lordabex.onboarding.camera.AliceCameraType
import com.lordabex.onboarding.camera.domain.AliceCaptureCameraDelegate
import com.lordabex.onboarding.camera.domain.CameraType
import com.lordabex.onboarding.camera.domain.IAliceCaptureCamera
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.data.CredentialsType
import com.lordabex.onboarding.di.OnboardingScreen
import com.lordabex.onboarding.events.Event
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.new_.Tools.DocumentDetectionsRegister
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.doccapture.action.DocAutoRetried
import com.lordabex.onboarding.events.new_.doccapture.action.DocCaptureOrientationSwitched
import com.lordabex.onboarding.events.new_.doccapture.action.DocManualCaptured
import com.lordabex.onboarding.events.new_.doccapture.action.DocManualRetried
import com.lordabex.onboarding.events.new_.doccapture.action.DocManualStarted
import com.lordabex.onboarding.events.new_.doccapture.action.DocManualUploaded
import com.lordabex.onboarding.events.new_.doccapture.debug.DocAutoAlertShown
import com.lordabex.onboarding.events.new_.doccapture.debug.DocAutoSent
import com.lordabex.onboarding.events.new_.doccapture.debug.DocManualSent
import com.lordabex.onboarding.events.new_.doccapture.debug.DocumentDetectorHasFailed
import com.lordabex.onboarding.events.new_.doccapture.screen.DocCapture
import com.lordabex.onboarding.mlkit.BitmapUtils
import com.lordabex.onboarding.mlkit.FrameMetadata
import com.lordabex.onboarding.services.documentdetector.domain.DocumentDetectorConfig
import com.lordabex.onboarding.services.documentdetector.domain.DocumentDetectorResult
import com.lordabex.onboarding.services.documentdetector.domain.DocumentDetectorService
import com.lordabex.onboarding.services.documentdetector.domain.Failure
import com.lordabex.onboarding.services.documentdetector.domain.Success
import com.lordabex.onboarding.services.documentdetector.infrastructure.DocumentDetectionFactory
import com.lordabex.onboarding.ui.components.ShutterButton
import com.lordabex.onboarding.utils.AddDocumentFeedback
import com.lordabex.onboarding.utils.AddDocumentFeedbackManager
import com.lordabex.onboarding.utils.CustomAlertDialog
import com.lordabex.onboarding.utils.DISMISS_BUTTON_CODE
import com.lordabex.onboarding.utils.FontType
import com.lordabex.onboarding.utils.FontUtil
import com.lordabex.onboarding.utils.InternationalizationUtils
import com.lordabex.onboarding.utils.ONBOARDING_ERROR
import com.lordabex.onboarding.ux.GuidesOrientation
import com.lordabex.onboarding.ux.UXDocumentMaskView
import com.lordabex.onboarding.ux.UXSize
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson

import java.util.Date
import java.util.LinkedList
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

internal class DocumentCapturerActivity : AppCompatActivity(), AliceCaptureCameraDelegate {

    /**
     * When true, the cancel paths put an OnboardingCommandResult.Cancel extra into a RESULT_OK
     * intent before finishing. When false, they finish without setting a result here.
     */
    private var onboardingCommands = false

    /**
     * Set once the side is accepted, once the server reports the data already exists, or once the
     * flow is cancelled. After that, frames, uploads, alerts and the template mask are all
     * ignored.
     */
    private var processFinished = false

    /**
     * Parsed with Gson from the "clientConfig" JSON extra. If that extra is absent, Gson yields
     * null, so every feature check reads false and credentialsType compares unequal to PRODUCTION.
     */
    var clientConfig: ClientConfig? = null

    /**
     * Receives the screen, button, alert and detector events. Every publish goes through a
     * null-safe call.
     */
    private var publisher : IEventPublisher? = EventPublisher.getInstance()

    /**
     * True while a manual shot is frozen on screen. onFrameCaptured drops frames during that time,
     * so currentFrame keeps the image the user sees until retryButtonAction clears the flag.
     */
    private var photoIsCaptured = false

    /**
     * Built in initFrameMetadata from the camera resolution. It is used both to rotate frames
     * before upload and to configure the detector.
     */
    private lateinit var currentFrameMetadata: FrameMetadata

    /**
     * Crop rectangle in camera pixel space, sent with each upload. It is recomputed by
     * setImageToSendRect whenever the guides change.
     */
    private lateinit var captureRegionRect: Rect

    /**
     * Latest raw frame, overwritten on every frame that passes the guards. sendDocument and
     * showCapturedPhotoAnimation read it, so they work on the newest frame.
     */
    private var currentFrame: ByteArray? = null

    /**
     * Ensures the repeating progress runnable in updateProgressBar is posted only once.
     */
    private var updatedProgressBarActive = false

    /**
     * Overlay that draws the guides and the whitened surroundings. Its canvasSize and guidesRect
     * feed all of the layout arithmetic here.
     */
    private var mUXDocumentMaskView: UXDocumentMaskView? = null

    /**
     * Replaced in onCreate by the front or back ratio from documentProperties. A value above 1.0
     * selects vertical guides.
     */
    private var guidesAspectRatio = 0.64f

    /**
     * Size of the mask view's drawing area. Most widgets here are sized and placed as fractions of
     * it.
     */
    private lateinit var canvasSize: UXSize


    /**
     * Read from the intent; only when true is the camera permission queued and requested in
     * onCreate.
     */
    private var askForPermission = false

    /**
     * Built in initCamera on resume or restart and set to null in onPause. While it is null,
     * onInitializedCamera returns without doing anything.
     */
    private var aliceCaptureCamera : IAliceCaptureCamera? = null

    private var preview: FrameLayout? = null

    /**
     * Set by the shutter click and consumed by the next MANUAL frame, which becomes the frozen
     * photo.
     */
    private var buttonCaptureActivated = false

    private lateinit var capturedImageView: ImageView

    /**
     * Number of feedback alerts after which the alert also offers manual capture; 0 disables the
     * offer. The default is overwritten from documentStageConfig in onCreate.
     */
    private var attemptsToShowManualAlert = 2

    /**
     * Once set to true it is never cleared, so every later feedback alert keeps the manual button.
     */
    private var showManualOption = false

    /**
     * Whether the current side offers switching between vertical and horizontal guides. Without
     * it, the rotate handlers and the button layout return early.
     */
    private var needsOrientationButtons = false

    private lateinit var retryButton: Button

    private lateinit var sendButton: Button

    /**
     * True from a send tap until a retry from an error dialog or a 206 response for a manual
     * capture. While true, onPause does not cancel the flow and back presses are ignored.
     */
    private var sendingManualRequest = false

    /**
     * Counts feedback alerts only, compared against attemptsToShowManualAlert. With a limit of 2,
     * the first alert shows only retry, and the second and later alerts also show the manual
     * button.
     */
    private var numberTimesAlertHasBeenDisplayed = 0

    /**
     * Accumulates rejection and error counts from the responses. It decides when an alert is due
     * and what its title and message say.
     */
    private var addDocumentFeedback = AddDocumentFeedbackManager()

    /**
     * Posts mRunnable so a feedback alert opens after timeAlertTimer. restartTimer and voidTimer
     * always remove the pending post first.
     */
    private val alertTimer : Handler = Handler()

    /**
     * Only checked when the ai_document_detector feature is on. When Play services are
     * unavailable, onInitializedCamera switches straight to manual capture.
     */
    private var isGooglePlayServicesAvailable = true

    /**
     * Guides rectangle in view pixels, copied from the mask view by setGuidesManager.
     */
    private lateinit var documentGuidesDisplayRect: Rect

    /**
     * The same guides mapped into camera image pixels and updated in place. This very instance is
     * handed to the detector config, so later in-place updates are made on the object the detector
     * was given.
     */
    private val documentGuidesCameraRect = Rect()

    private val onboardingCommandName = "addDocument"

    private var retryMessageHasBeenShown = false

    /**
     * Incremented whenever a feedback, server-error or manual-failure dialog is shown.
     */
    private var timesAlertDisplayedToEventsStatistics = 0

    /**
     * Twelve seconds, in milliseconds.
     */
    private val timeAlertTimer = 12 * 1000

    /**
     * Starts from the aspect ratio and then follows the user's orientation buttons. It selects the
     * template drawables and the mask view's guide layout.
     */
    private lateinit var guidesOrientation: GuidesOrientation

    /**
     * Set once the permission queue empties; below API 23 it stays false.
     */
    private var permissionsChecked = false

    /**
     * Keeps pause from cancelling while the permission prompt covers the screen.
     */
    private var requestingPermission = false

    /**
     * First read from the intent, then overwritten by documentStageConfig.withDismissButton, so
     * the stage config wins.
     */
    private var dismissButton = false

    /**
     * Stage option; the flash button exists only when this is on and the device reports a camera
     * flash.
     */
    private var withTorchFlash = false

    private var isFlashAvailable = false

    private lateinit var onboardingClient: OnboardingClient

    private lateinit var documentId: String

    private lateinit var documentConfig: DocumentConfig

    internal lateinit var documentSide: DocumentSide

    private lateinit var documentProperties: DocumentProperties

    /**
     * Counts detector failures. The failure event is published exactly once, when the count first
     * equals maxTimesToSendDetectorHasFailed; later failures pass that value and never match
     * again.
     */
    private var detectorHasFailedCount = 0

    private val maxTimesToSendDetectorHasFailed = 4

    /**
     * True while a template view is meant to be visible. removeDocumentMask clears it at the start
     * of the fade, so showDocumentMask can build a new one straight away.
     */
    private var isShowingDocumentMask = false

    /**
     * True while an addDocument or clearDocument call is pending. It blocks further uploads,
     * alerts and mask display.
     */
    private var sendingRequest = false

    /**
     * Stores every successful detector result, and the whole list is attached to each alert event.
     */
    private var documentDetectionsRegister = DocumentDetectionsRegister()

    private lateinit var progressBar: ProgressBar

    /**
     * Current bar value from 0 to 100, advanced by the loop in updateProgressBar.
     */
    private var progressCount = 0

    /**
     * Stage from 0 to 3. Stages 1, 2 and 3 cap progressCount at 33, 66 and 100, and stage 0 leaves
     * the bar where it is.
     */
    private var stateProgressBar = 0

    private lateinit var imageViewCheckAnimation: ImageView

    private var isAnimationDisappearing = false

    /**
     * Translucent template picture drawn over the guides. showDocumentMask creates it, and
     * removeDocumentMask fades it out and detaches it.
     */
    private var imageViewDocumentMask: ImageView? = null

    /**
     * Permission names waiting to be checked, consumed head first in step with permissionIds.
     */
    private val permissions = LinkedList<String>()

    /**
     * Request codes paired by position with permissions. Both queues are popped together.
     */
    private val permissionIds = LinkedList<Int>()

    private lateinit var captureTitle : TextView

    private lateinit var captureDescription : TextView

    private lateinit var captureCountry : TextView

    /**
     * True only while rotateGuides rebuilds the layout. It drops frames, uploads and connection or
     * server dialogs in the meantime.
     */
    private var isChangingOrientation = false

    internal var bottomInfoTextView: TextView? = null

    /**
     * Country code used for titles, flags, templates and messages. "SELECT" is resolved to the
     * selected country in onCreate, and "AUTO" shows no country line.
     */
    private lateinit var documentIssuingCountry: String

    /**
     * Reset to the current time whenever an upload response arrives.
     */
    private var startDetectionTime = Date().time

    /**
     * Runs the progress animation loop on the main thread. onDestroy removes every callback posted
     * to it.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Starts as AUTO. setManualCapture switches it to MANUAL, and nothing in this class sets it
     * back to AUTO.
     */
    var captureMode = CaptureMode.AUTO

    private lateinit var shutterButton: ShutterButton

    private lateinit var flashButton: Button

    /**
     * The user's torch choice. It survives a manual capture so retryButtonAction can restore it.
     */
    private var flashButtonActivated = false

    /**
     * Opens a feedback alert; assigned in onCreate before its first post.
     */
    private lateinit var mRunnable : Runnable

    /**
     * Dialog whose isShowing state gates frames and uploads. Most error paths rebuild it through
     * build(), but showCustomAlertDialog replaces it with a new instance.
     */
    private var customAlertDialog: CustomAlertDialog? = CustomAlertDialog(this)

    /**
     * Every required extra is unwrapped with !!, so a missing documentId, client, documentSide,
     * documentConfig, documentProperties or documentStageConfig throws here before any view is
     * built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_capturer)
        // Keeps the display awake while the user holds the document in front of the camera.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        askForPermission = intent.getBooleanExtra("askForPermission", false)

        dismissButton = intent.getBooleanExtra("dismissButton", false)

        documentId = intent.getStringExtra("documentId")!!

        onboardingClient = intent.getParcelableExtra("client")!!

        // valueOf throws unless the extra is exactly the name of a DocumentSide constant.
        documentSide = DocumentSide.valueOf(intent.getStringExtra("documentSide")!!)

        documentConfig = intent.getParcelableExtra("documentConfig")!!

        documentProperties = intent.getParcelableExtra("documentProperties")!!

        onboardingCommands = intent.getBooleanExtra("onboardingCommands", false)

        clientConfig = Gson().fromJson(intent.getStringExtra("clientConfig"), ClientConfig::class.java)

        if (documentSide == DocumentSide.FRONT){
            guidesAspectRatio = documentProperties.frontAspectRatio
            needsOrientationButtons = documentProperties.frontNeedsOrientationButtons
        }
        else{
            guidesAspectRatio = documentProperties.backAspectRatio
            needsOrientationButtons = documentProperties.backNeedsOrientationButtons
        }

        // For example, a front ratio of 0.64 gives HORIZONTAL guides and a ratio of 1.4 gives
        // VERTICAL guides.
        guidesOrientation = if (guidesAspectRatio > 1.0)
            GuidesOrientation.VERTICAL
        else
            GuidesOrientation.HORIZONTAL

        val documentStageConfig = intent.getParcelableExtra<DocumentStageConfig>("documentStageConfig")!!

        attemptsToShowManualAlert = documentStageConfig.attemptsToShowManualAlert

        dismissButton = documentStageConfig.withDismissButton

        withTorchFlash = documentStageConfig.withTorchFlash

        // The Play services check runs only for the ML-based detector. Without the feature,
        // availability stays true and auto capture is kept.
        if (clientConfig?.hasFeature("ai_document_detector") == true) {
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val googlePlayServicesStatusCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
            isGooglePlayServicesAvailable = googlePlayServicesStatusCode == ConnectionResult.SUCCESS
        }

        isFlashAvailable = applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

        FontUtil.setFontTheme(this.getOnboardingFontTheme())

        // "SELECT" means the user chose a country, so selectedIssuingCountry is used in its place.
        documentIssuingCountry = if (documentConfig.issuingCountry == "SELECT") documentConfig.selectedIssuingCountry else documentConfig.issuingCountry

        preview = findViewById<FrameLayout>(R.id.cameraPreview)

        mRunnable = Runnable {
            showAlert()
        }

        // The first alert timer starts here, before the camera is up, so an alert can appear 12
        // seconds after creation even if detection never began.
        alertTimer.postDelayed(mRunnable, timeAlertTimer.toLong())

        // Without this flag nothing is requested here, and the camera is still built in onResume.
        if (askForPermission) {
            permissions.addLast(Manifest.permission.CAMERA)
            permissionIds.addLast(0)
            checkPermissions()
        }
    }

    override fun onStart() {
        super.onStart()

        publisher?.publish(DocCapture())
    }

    /**
     * Only one permission is requested at a time, so only the first result is checked. A denial
     * finishes the activity without a result. An empty result array leaves the queue untouched and
     * asks nothing further.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        requestingPermission = false
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish()
            } else {
                this.permissions.removeFirst()
                this.permissionIds.removeFirst()
                checkPermissions()
            }
        }
    }

    /**
     * Walks the queue head first: granted permissions are popped and the walk recurses, and the
     * first ungranted one is requested and resumes in onRequestPermissionsResult. Below API 23 the
     * queue is left as it is.
     */
    private fun checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.permissions.size > 0) {
                if (ContextCompat.checkSelfPermission(this, this.permissions.first) != PackageManager.PERMISSION_GRANTED) {
                    val permissionsString = arrayOf(this.permissions.first)
                    // Must be set before the request, because the system prompt pauses the
                    // activity and onPause reads this flag to avoid cancelling.
                    requestingPermission = true
                    ActivityCompat.requestPermissions(this, permissionsString, permissionIds.first)
                } else {
                    this.permissions.removeFirst()
                    this.permissionIds.removeFirst()
                    checkPermissions()
                }
            } else {
                permissionsChecked = true
            }
        }
    }

    /**
     * Whatever the camera error is, the user gets the camera dialog, whose only button cancels the
     * flow.
     */
    override fun onCameraError(errorType: AliceCaptureCameraDelegate.CameraError, errorDescription: String) {
        print("onCameraError/" + errorDescription + "/" + errorType)
        showCameraError()
    }

    override fun onFirstFrameCaptured() {}

    /**
     * Camera events are forwarded unchanged to the shared publisher.
     */
    override fun onCameraEvent(event: Event) {
        publisher?.publish(event)
    }

    /**
     * Starts the back camera, and shows the camera error when it fails to start. The overlay is
     * built only on the first initialization, because viewAlreadyPresented persists while the
     * activity lives.
     */
    override fun onInitializedCamera() {
        if (aliceCaptureCamera == null) {
            return
        }

        val cameraStarted = aliceCaptureCamera?.start(CameraType.BACK_CAMERA)!!

        if (!cameraStarted) {
            showCameraError()
            return
        }

        if (!viewAlreadyPresented) {
            // Order matters: metadata and guides first, since the progress bar, orientation row,
            // crop rect and detector config all read canvasSize and the guide rectangles.
            initFrameMetadata()

            initGuides()

            setTitleSubtitle()

            showDocumentMask()

            setProgressBar()

            setOrientationButtons()

            setBottomInfoText()

            setImageToSendRect()

            setPoweredBy()

            viewAlreadyPresented = true

            // Manual mode is entered before the detector is created. The detector still exists,
            // but onFrameCaptured never calls it in MANUAL mode.
            if (!isGooglePlayServicesAvailable) {
                setManualCapture()
            }

            initDocumentDetectorService()
        }
    }

    /**
     * Default detector. initDocumentDetectorService swaps it for the ML-based one when the
     * ai_document_detector feature is on, and its name is reported in the failure event.
     */
    var documentDetectorImplementation = DocumentDetectionFactory.DocumentDetectorImplementation.FaceTextDocumentDetectorService

    var documentDetectionFactory : DocumentDetectionFactory? = null

    var documentDetectorService: DocumentDetectorService? = null

    /**
     * Needs currentFrameMetadata and documentGuidesCameraRect ready, so it runs after
     * initFrameMetadata and setGuidesManager. The factory then builds the service for the chosen
     * implementation.
     */
    private fun initDocumentDetectorService() {
        val config = DocumentDetectorConfig(
            this.documentSide, this.documentProperties,
            this.currentFrameMetadata, this.documentGuidesCameraRect
        )

        if (clientConfig?.hasFeature("ai_document_detector") == true) {
            documentDetectorImplementation = DocumentDetectionFactory.DocumentDetectorImplementation.MLKitDocumentDetectorService
        }

        this.documentDetectionFactory = DocumentDetectionFactory(documentDetectorImplementation)

        this.documentDetectorService = this.documentDetectionFactory!!.create(config, this)
    }

    /**
     * Width is set from the camera's resolution height and height from its width, with the
     * hardware orientation as rotation and the back-facing flag. BitmapUtils uses this metadata to
     * turn raw frames into images.
     */
    private fun initFrameMetadata() {
        currentFrameMetadata =
                FrameMetadata.Builder()
                        .setWidth(aliceCaptureCamera?.imageResolutionHeight!!)
                        .setHeight(aliceCaptureCamera?.imageResolutionWidth!!)
                        .setRotation(aliceCaptureCamera?.hardwareOrientation!!)
                        .setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                        .build()
    }

    /**
     * The surroundings are painted white at alpha 180 of 255, and the rectangles are then derived
     * from the new view.
     */
    private fun initGuides() {
        mUXDocumentMaskView = UXDocumentMaskView(this, guidesAspectRatio)
        mUXDocumentMaskView!!.setBackgroundMaskColor(Color.argb(180, 255, 255, 255))
        setGuidesManager()
    }

    /**
     * The guides change first, so the gradient, crop rect, progress bar and orientation row read
     * the new rectangles. readjustProgressBar makes the bar visible, so in MANUAL mode it is
     * hidden again here.
     */
    private fun changeGuidesOrientation() {
        mUXDocumentMaskView?.changeGuidesOrientation(guidesOrientation)
        setGuidesManager()
        readjustGradientTopView()
        setImageToSendRect()
        readjustProgressBar()
        setOrientationButtons()
        if (captureMode != CaptureMode.MANUAL)
            setBottomInfoText()
        else
            progressBar.visibility = View.INVISIBLE
    }

    /**
     * Maps the guides from view pixels to camera pixels with a single scale taken from the widths,
     * then centres vertically. For example, with camera width 720, canvas 1080x2000 and camera
     * height 1280, the scale is 0.667 and the correction is (1280 - 1333) / 2 = -26. A guides top
     * of 500 therefore maps to 333 - 26 = 307.
     */
    private fun setGuidesManager() {
        canvasSize = mUXDocumentMaskView!!.mUXDocumentView.canvasSize
        documentGuidesDisplayRect = mUXDocumentMaskView!!.mUXDocumentView.guidesRect

        // Starts as a copy of the display rectangle, so an axis whose sizes already match keeps
        // the view coordinates unchanged.
        documentGuidesCameraRect.set(documentGuidesDisplayRect.left, documentGuidesDisplayRect.top,
                documentGuidesDisplayRect.right, documentGuidesDisplayRect.bottom)

        val widthConstant = aliceCaptureCamera?.imageResolutionWidth!! / canvasSize.width.toFloat()

        // The vertical offset centres the scaled canvas within the camera height; a negative value
        // means the scaled canvas is taller than the frame.
        if (canvasSize.height != aliceCaptureCamera?.imageResolutionHeight!!) {
            val heightCorrection = ((aliceCaptureCamera?.imageResolutionHeight!! - canvasSize.height * widthConstant) / 2).toInt()
            documentGuidesCameraRect.top = (documentGuidesDisplayRect.top * widthConstant).toInt() + heightCorrection
            documentGuidesCameraRect.bottom = (documentGuidesDisplayRect.bottom * widthConstant).toInt() + heightCorrection
        }
        if (aliceCaptureCamera?.imageResolutionWidth!! != canvasSize.width) {
            documentGuidesCameraRect.left = (documentGuidesDisplayRect.left * widthConstant).toInt()
            documentGuidesCameraRect.right = (documentGuidesDisplayRect.right * widthConstant).toInt()
        }
    }

    /**
     * Fills the title with the document type and the subtitle with the side. It then shows the
     * country line above the overlay and applies the text styles.
     */
    private fun setTitleSubtitle() {

        captureTitle = this.findViewById(R.id.title_document_capturer)
        captureDescription = this.findViewById(R.id.subtitle_document_capturer)

        captureTitle.text = InternationalizationUtils.documentTypeToAndroidString(this, documentConfig.type)

        val documentSideString = InternationalizationUtils.documentSideToAndroidString(
                this, documentSide, documentConfig.type)

        captureDescription.text = documentSideString

        captureCountry = this.findViewById(R.id.country_document_capturer)

        captureCountry.bringToFront()

        captureDescription.bringToFront()

        // "AUTO" leaves the country line empty. Any other code shows its flag emoji, three spaces
        // and the translated country name.
        if (documentIssuingCountry == "AUTO"){

            captureCountry.text = ""

        } else {

            val flagEmoji = InternationalizationUtils.toFlagEmoji(documentIssuingCountry)

            val translatedCountryName =
                    InternationalizationUtils.translateCountryName(documentIssuingCountry, this)

            captureCountry.text = flagEmoji + "   " + translatedCountryName
        }

        setTitleSubtitleAppearance()
    }

    /**
     * The two checks are independent. White label hides the badge, and any non-production
     * credentials, including a null config, swap in the test-warning image.
     */
    private fun setPoweredBy() {
        val poweredByAlice = findViewById<ImageView>(R.id.iv_alice_powered)
        if (clientConfig?.hasFeature("white_label") == true) {
            poweredByAlice.visibility = View.INVISIBLE
        }

        if (clientConfig?.credentialsType != CredentialsType.PRODUCTION) {
            poweredByAlice.setImageResource(R.drawable.powered_by_alice_test_warning)
        }

    }

    private fun setTitleSubtitleAppearance() {

        // Before API 23 only the overload taking a Context exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            captureTitle.setTextAppearance(this, R.style.documentCaptureViewTitleTextAppearance)
            captureDescription.setTextAppearance(this, R.style.documentCaptureViewSubtitleTextAppearance)
            captureCountry.setTextAppearance(this, R.style.documentCaptureViewSubtitleTextAppearance)

        } else {

            captureTitle.setTextAppearance(R.style.documentCaptureViewTitleTextAppearance)
            captureDescription.setTextAppearance(R.style.documentCaptureViewSubtitleTextAppearance)
            captureCountry.setTextAppearance(R.style.documentCaptureViewSubtitleTextAppearance)
        }
        FontUtil.setFontAppearance(captureTitle, FontType.BOLD)
        FontUtil.setFontAppearance(captureDescription, FontType.REGULAR)
        FontUtil.setFontAppearance(captureCountry, FontType.REGULAR)
    }

    /**
     * The bar is 1% of the canvas width tall, as wide as the guides, centred, and placed 3% of the
     * canvas height below the guides. With a 1080x2000 canvas and guides 900 wide ending at 1200,
     * that gives x = 90, y = 1260 and height 10.
     */
    private fun setProgressBar() {
        val progressBarHeight = (0.01 * canvasSize.width).toInt()

        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.max = 100

        val progressDrawable = progressBar.progressDrawable as LayerDrawable
        // Tints the track white and the progress layer green; the progress layer is the third one
        // when there are three layers. Any failure is swallowed, leaving the default colours.
        try {
            progressDrawable.getDrawable(0).setColorFilter(ContextCompat.getColor(this, R.color.onboardingColorWhite), PorterDuff.Mode.SRC_IN)
            val progressLayer = if (progressDrawable.numberOfLayers == 3) progressDrawable.getDrawable(2) else progressDrawable.getDrawable(1)

            progressLayer.setColorFilter(ContextCompat.getColor(this, R.color.onboardingColorGreen), PorterDuff.Mode.SRC_IN)
        } catch (ex: Exception) {}

        progressBar.x = (canvasSize.width / 2 - documentGuidesDisplayRect.width() / 2).toFloat()
        progressBar.y = (documentGuidesDisplayRect.bottom.toDouble() + 0.03 * canvasSize.height).toFloat()

        progressBar.visibility = View.VISIBLE

        val progressBarParams = ViewGroup.LayoutParams(documentGuidesDisplayRect.width(), progressBarHeight)

        addContentView(progressBar, progressBarParams)

        progressBar.bringToFront()
    }

    /**
     * Repeats the placement arithmetic of setProgressBar for the new guides, reusing the existing
     * view instead of adding another.
     */
    private fun readjustProgressBar() {
        val progressHeight = (0.01 * canvasSize.width).toInt()

        progressBar.x = (canvasSize.width / 2 - documentGuidesDisplayRect.width() / 2).toFloat()
        progressBar.y = (documentGuidesDisplayRect.bottom.toDouble() + 0.03 * canvasSize.height).toFloat()

        progressBar.visibility = View.VISIBLE

        val progressParams = progressBar.layoutParams

        progressParams.width = documentGuidesDisplayRect.width()
        progressParams.height = progressHeight

        progressBar.layoutParams = progressParams
    }

    /**
     * Posts a single runnable that re-posts itself every 20 ms until onDestroy clears mainHandler.
     * Each tick adds 1 toward 33 in stage 1 or 66 in stage 2, and 2 toward 100 in stage 3. Going
     * from 66 to 100 takes 17 ticks, about 340 ms.
     */
    private fun updateProgressBar() {
        if (!updatedProgressBarActive) {
            updatedProgressBarActive = true
            mainHandler.post(object : Runnable {
                override fun run() {
                    if (stateProgressBar == 1 && progressCount < 33) {
                        progressCount++
                        progressBar.progress = progressCount
                    }
                    if (stateProgressBar == 2 && progressCount < 66) {
                        progressCount++
                        progressBar.progress = progressCount
                    }
                    if (stateProgressBar == 3 && progressCount < 100) {
                        progressCount += 2
                        progressBar.progress = progressCount
                    }
                    mainHandler.postDelayed(this, 20)
                }
            })
        }
    }

    /**
     * Places the icon row 3% of the canvas width below the progress bar, so it must run after
     * setProgressBar. It then marks the icon for the active orientation as enabled.
     */
    private fun setOrientationButtons() {
        if (!needsOrientationButtons) {
            return
        }

        val orientationIconLayout = findViewById<ConstraintLayout>(R.id.layoutGuidesOrientationIcons)
        orientationIconLayout.y = (progressBar.y + 0.03 * canvasSize.width).toFloat()
        orientationIconLayout.bringToFront()

        if (guidesOrientation == GuidesOrientation.VERTICAL) {
            findViewById<ConstraintLayout>(R.id.layoutGuidesOrientationVerticalIcon).background = this.getDrawable(R.drawable.onboarding_circle_icon_enabled)
            findViewById<ConstraintLayout>(R.id.layoutGuidesOrientationHorizontalIcon).background = this.getDrawable(R.drawable.onboarding_circle_icon_disabled)
        } else {
            findViewById<ConstraintLayout>(R.id.layoutGuidesOrientationHorizontalIcon).setBackground(this.getDrawable(R.drawable.onboarding_circle_icon_enabled))
            findViewById<ConstraintLayout>(R.id.layoutGuidesOrientationVerticalIcon).background = this.getDrawable(R.drawable.onboarding_circle_icon_disabled)
        }
    }

    /**
     * Passports get a fixed sentence. Other documents fill the template with the lowercased side,
     * the lowercased type and the translated country. Every call adds a further global layout
     * listener to the badge's observer.
     */
    private fun setBottomInfoText() {

        val text = if (documentConfig.type == DocumentType.PASSPORT){
            resources.getString(R.string.onboarding_doc_capturer_info_text_passport)
        }else {
            val translatedCountryName =
                    InternationalizationUtils.translateCountryName(documentIssuingCountry, this)

            val documentSideString = InternationalizationUtils.documentSideToAndroidString(
                    this, this.documentSide, this.documentConfig.type).lowercase(Locale.ROOT)
            val documentTypeString = InternationalizationUtils.documentTypeToAndroidString(
                    this, this.documentConfig.type).lowercase(Locale.ROOT)

            resources.getString(R.string.onboarding_doc_capturer_info_text, documentSideString, documentTypeString, translatedCountryName)
        }

        val poweredByAlice = findViewById<ImageView>(R.id.iv_alice_powered)
        val needsOrientationButtonsLayout =
                findViewById<ConstraintLayout>(R.id.layoutGuidesOrientationIcons)

        val observer = poweredByAlice.viewTreeObserver
        observer.addOnGlobalLayoutListener(
                GlobalLayoutListener(
                        poweredByAlice,
                        this@DocumentCapturerActivity,
                        needsOrientationButtonsLayout
                )
        )

        // The text box is 90% of the canvas width and centred; a 1080-wide canvas gives 972 pixels
        // starting at x = 54.
        val infoTextWidth = 0.9 * canvasSize.width

        bottomInfoTextView = findViewById(R.id.bottom_info_text)

        bottomInfoTextView?.bringToFront()

        bottomInfoTextView?.x = (canvasSize.width / 2 - infoTextWidth / 2).toFloat()

        bottomInfoTextView?.text = text

        bottomInfoTextView?.maxLines = 3

        bottomInfoTextView?.visibility = View.VISIBLE

        // Resizing to 10% of the canvas height and styling are best-effort; a failure leaves the
        // text set but unstyled.
        try {
            val bottomInfoParams = bottomInfoTextView!!.layoutParams
            bottomInfoParams.width = infoTextWidth.toInt()
            bottomInfoParams.height = (0.1 * canvasSize.height).toInt()
            bottomInfoTextView?.layoutParams = bottomInfoParams

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                bottomInfoTextView!!.setTextAppearance(this, R.style.documentCaptureViewInfoTextAppearance)
            } else {
                bottomInfoTextView!!.setTextAppearance(R.style.documentCaptureViewInfoTextAppearance)
            }
            FontUtil.setFontAppearance(bottomInfoTextView!!, FontType.REGULAR)

        } catch (ignored: Exception) {
        }

    }

    /**
     * Stretches the top gradient from its own y position down to the top of the guides, so it
     * follows a change of orientation.
     */
    private fun readjustGradientTopView() {
        val gradientTopView = findViewById<ConstraintLayout>(R.id.gradientTopView)
        val gradientLayoutParams = gradientTopView.layoutParams
        gradientLayoutParams.height = (documentGuidesDisplayRect.top - gradientTopView.y).toInt()
    }

    /**
     * Frames are dropped while the side is done, a photo is frozen, the guides are rotating or a
     * dialog is open. In AUTO mode a successful detection is recorded, and a positive one triggers
     * sendDocument, which applies its own guards. In MANUAL mode the first frame after a shutter
     * press is frozen.
     */
    override fun onFrameCaptured(data: ByteArray, hardwareOrientation: Int) {
        if (processFinished or photoIsCaptured or isChangingOrientation  or (customAlertDialog?.isShowing == true)){
            return
        }

        // Stored before the mode dispatch, so the upload or the frozen photo uses exactly this
        // frame.
        currentFrame = data

        when (captureMode) {

           CaptureMode.AUTO -> {
                documentDetectorService?.process(data) { result ->
                    when (result) {
                        is Success -> {
                            val detection: DocumentDetectorResult = result.value
                            this.documentDetectionsRegister.addDetection(detection)
                            if (detection.detected) {
                                this.sendDocument()
                            }
                        }
                        is Failure -> {
                            this.detectorHasFailedCount += 1
                            // Equality, not greater-or-equal, so the failure event goes out once
                            // per activity.
                            if (this.detectorHasFailedCount == this.maxTimesToSendDetectorHasFailed) {
                                publisher?.publish(
                                        DocumentDetectorHasFailed(this.documentDetectorImplementation.name, result.reason.message ?: "")
                                )
                            }
                        }
                    }
                }
            }

            CaptureMode.MANUAL -> {
                if (buttonCaptureActivated) {
                    buttonCaptureActivated = false
                    photoIsCaptured = true
                    showCapturedPhotoAnimation()
                }
            }

            else -> {}
        }

    }

    override fun onBitmapCaptured(data: Bitmap, hardwareOrientation: Int) {
        TODO("Not yet implemented")
    }

    /**
     * At most one upload runs at a time, and none runs while finished, rotating or showing a
     * dialog. The frame is rotated into an image and sent with the crop rect, and the response
     * drives the progress bar, the guide colour, alerts or the end of the flow.
     */
    private fun sendDocument() {
        if (sendingRequest or processFinished or isChangingOrientation or (customAlertDialog?.isShowing == true)) {
            return
        }

        sendingRequest = true

        if (currentFrame == null) {
            showCameraError()
            return
        }

        // A rotation failure becomes null. In auto mode the method then returns quietly so a later
        // detection can try again, and in manual mode the spinner is hidden and a retryable camera
        // dialog opens.
        val imageWithRotation = try {
            BitmapUtils.rotateByteArray(currentFrame!!, currentFrameMetadata)
        } catch (error: Exception) {
            null
        }

        if (imageWithRotation == null) {
            sendingRequest = false
            if (captureMode == CaptureMode.MANUAL) {
                hideProgressBarButtonSend()
                showCameraErrorFromManualCapture()
            }

            return
        }

        val requestTime = Date().time

        if (captureMode == CaptureMode.MANUAL) {
            publisher?.publish(DocManualSent(documentId, documentSide.description()))
        }

        // The manual flag passed here is true only in MANUAL mode. The callback first clears
        // sendingRequest and hides the send spinner, before any status handling.
        onboardingClient.addDocument(
            imageWithRotation, documentSide, documentId, null,
            captureMode == CaptureMode.MANUAL, null, captureRegionRect
        ) {

            startDetectionTime = Date().time
            sendingRequest = false
            if (captureMode == CaptureMode.MANUAL) {
                hideProgressBarButtonSend()
            }

            when (it) {
                is OnboardingClient.Response.Success -> {
                    when (it.message.statusCode) {
                        // document accepted
                        200 -> {
                            // The auto event is published on acceptance, while the manual one was
                            // published before sending.
                            if (captureMode != CaptureMode.MANUAL) {
                                publisher?.publish(
                                    DocAutoSent(documentId, documentSide.description())
                                )
                            }

                            processFinished = true
                            stateProgressBar = 3
                            // Stage 3 starts from 66, so the bar always animates from 66 to 100,
                            // about 340 ms, whatever it showed before.
                            progressCount = 66
                            updateProgressBar()
                            updatedMaskColor(true)

                            if (captureMode != CaptureMode.MANUAL) {
                                removeDocumentMask()
                            }

                            // The success callback runs 1.5 seconds later, once the check
                            // animation has finished.
                            setCheckAnimation(SendDocumentSuccessCallback(this, it, imageWithRotation))
                        }
                        // partially accepted, keep capturing
                        206 -> {
                            // Counters are reset and then this 206 is counted, so only feedback
                            // after the last partial acceptance adds up. The stage rises by one (0
                            // to 1 fills the bar to 33) and the alert timer starts over.
                            updatedMaskColor(true)
                            addDocumentFeedback.resetCounters()
                            addDocumentFeedback.updateCounter(it.message.statusCode)

                            removeDocumentMask()
                            stateProgressBar += 1
                            updateProgressBar()
                            restartTimer()
                            // A manual capture goes back to the shutter for the next part.
                            if (captureMode == CaptureMode.MANUAL) {
                                sendingManualRequest = false
                                retryButtonAction()
                            }
                        }
                        // rejected capture, counted towards the feedback alert
                        211, 212, 213, 214 -> {
                            // In manual mode the failure dialog opens first, so the showAlert call
                            // below returns at its isShowing guard.
                            updatedMaskColor(false)
                            addDocumentFeedback.updateCounter(it.message.statusCode)
                            if (captureMode == CaptureMode.MANUAL) {
                                val message = addDocumentFeedback.getMessageToShow(this, documentConfig.type, documentSide,
                                    documentIssuingCountry, AddDocumentFeedback.of(it.message.statusCode))
                                showFailManualCapture("REJECTED", message.first, message.second)
                            }
                            // In auto mode, rejections 211 to 214 only tint the guides red. The alert opens once
                            // the feedback manager decides enough of them have accumulated.
                            if (addDocumentFeedback.isNecessaryToShowAlert()) {
                                showAlert()
                            }
                        }
                        else -> {}
                    }
                }
                is OnboardingClient.Response.Failure -> {
                    when (it.error) {
                        is OnboardingError.DataAlreadyExistsError -> {
                            // Handled like an acceptance, except progressCount is not moved to 66,
                            // so the bar animates on from its current value up to 100.
                            processFinished = true
                            stateProgressBar = 3
                            updateProgressBar()
                            updatedMaskColor(true)

                            if (captureMode != CaptureMode.MANUAL) {
                                removeDocumentMask()
                            }

                            setCheckAnimation(SendDocumentDataExistsCallback(this, it, imageWithRotation))
                        }
                        is OnboardingError.InvalidUserToken -> {
                            // Returns an InvalidUserToken error to the caller with the
                            // ONBOARDING_ERROR result code.
                            val returnIntent = Intent()
                            returnIntent.putExtra("onboardingError", OnboardingError.InvalidUserToken())
                            setResult(ONBOARDING_ERROR, returnIntent)
                            finish()
                        }
                        is OnboardingError.ConnectionError -> {
                            if (captureMode == CaptureMode.MANUAL) {
                                val title = getString(R.string.onboarding_error_title_connection)
                                val description = getString(R.string.onboarding_error_subtitle_connection)
                                showFailManualCapture("CONNECTION_ERROR", title, description)
                            } else {
                                // Auto mode only counts connection errors. A dialog opens when the
                                // feedback manager says the count is high enough, and detection
                                // carries on otherwise.
                                addDocumentFeedback.connexionErrorCount++
                                if (addDocumentFeedback.isNecessaryShowConnexionErrorAlertView()) {
                                    val title = getString(R.string.onboarding_error_title_connection)
                                    val description = getString(R.string.onboarding_error_subtitle_connection)
                                    showCustomAlertDialog("CONNECTION_ERROR", title, description)
                                }
                            }
                        }
                        else -> {
                            if (captureMode == CaptureMode.MANUAL) {
                                val title = getString(R.string.onboarding_error_title_technical)
                                val description = getString(R.string.onboarding_error_subtitle_technical)
                                showFailManualCapture("SERVER_ERROR", title, description)
                            } else {
                                // Any other failure is counted the same way as a server error,
                                // with the technical-error texts.
                                addDocumentFeedback.unknownServerErrorCount++
                                if (addDocumentFeedback.isNecessaryShowServerErrorAlertView() ||
                                    captureMode == CaptureMode.MANUAL
                                ) {
                                    val title = getString(R.string.onboarding_error_title_technical)
                                    val description = getString(R.string.onboarding_error_subtitle_technical)
                                    showCustomAlertDialog("SERVER_ERROR", title, description)
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pads the camera-space guides by 3% of the camera width on each side. Left and right are
     * clamped to the frame, but top and bottom are not. With width 720 the pad is 21, so guides at
     * (60, 307, 660, 700) become (39, 286, 681, 721).
     */
    private fun setImageToSendRect() {
        val extraLeft = (aliceCaptureCamera?.imageResolutionWidth!! * 0.03).toInt()
        val imageToSendRectLeft = max(
            0,
            documentGuidesCameraRect.left - extraLeft
        )
        val extraTop = (aliceCaptureCamera?.imageResolutionWidth!! * 0.03).toInt()
        val imageToSendRectTop = documentGuidesCameraRect.top - extraTop
        val extraRight = (aliceCaptureCamera?.imageResolutionWidth!! * 0.03).toInt()
        val imageToSendRectRight = min(
            aliceCaptureCamera?.imageResolutionWidth!!,
            documentGuidesCameraRect.right + extraRight
        )
        val extraBottom = (aliceCaptureCamera?.imageResolutionWidth!! * 0.03).toInt()
        val imageToSendRectBottom = documentGuidesCameraRect.bottom + extraBottom
        captureRegionRect = Rect(imageToSendRectLeft, imageToSendRectTop, imageToSendRectRight, imageToSendRectBottom)
    }

    /**
     * Asks the server to clear this side's stored parts; meanwhile sendingRequest blocks uploads.
     * Only on success are the bar reset to 0 and the guides tinted red; a failure leaves both as
     * they were.
     */
    private fun clearProgressBar() {
        sendingRequest = true
        onboardingClient.clearDocument(documentId, documentSide) {
            sendingRequest = false
            if (it is OnboardingClient.Response.Success) {
                stateProgressBar = 0
                progressCount = 0
                progressBar.progress = progressCount
                updatedMaskColor(false)
            }
        }
    }

    /**
     * Shows a check icon half the canvas width wide over the centre of the guides and scales it
     * from 0 to 1 over one second. The callback fires after 1.5 seconds, once the animation has
     * ended.
     */
    private fun setCheckAnimation(callback: () -> Unit) {
        val imageViewSize = (0.5 * canvasSize.width).toInt()

        imageViewCheckAnimation = ImageView(this)
        imageViewCheckAnimation.setImageDrawable(this.getDrawable(R.drawable.onboarding_check))
        imageViewCheckAnimation.x = (documentGuidesDisplayRect.exactCenterX() - imageViewSize / 2).toFloat()
        imageViewCheckAnimation.y = (documentGuidesDisplayRect.exactCenterY() - imageViewSize / 2).toFloat()
        imageViewCheckAnimation.visibility = View.VISIBLE

        val imageViewCheckParams = ViewGroup.LayoutParams(imageViewSize, imageViewSize)
        addContentView(imageViewCheckAnimation, imageViewCheckParams)

        Handler().postDelayed({ callback() }, 1500)

        val anim = ScaleAnimation(
            0f, 1f,  0f, 1f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.43f
        )
        anim.duration = 1000
        imageViewCheckAnimation.startAnimation(anim)
    }

    private fun showDocumentMask() {
        if (!::documentGuidesDisplayRect.isInitialized)
            this.finishActivityWithCancel()

        // No template while one is already shown, an upload is pending or the side is done.
        if (isShowingDocumentMask or sendingRequest or processFinished) {
            return
        }

        updatedMaskColor(false)

        // Any earlier template view is detached first, so at most one template view is attached.
        if (imageViewDocumentMask != null){
            val parentViewImageViewDocumentMask = imageViewDocumentMask?.parent as ViewManager
            parentViewImageViewDocumentMask.removeView(imageViewDocumentMask)
            imageViewDocumentMask = null
        }

        isShowingDocumentMask = true
        isAnimationDisappearing = false
        imageViewDocumentMask = ImageView(this)

        if (documentSide == DocumentSide.FRONT) {
            imageViewDocumentMask!!.setImageResource(getFrontDocumentTemplate(documentConfig.type, guidesOrientation))
        } else if (documentSide == DocumentSide.BACK) {
            imageViewDocumentMask!!.setImageResource(getBackDocumentTemplate(documentConfig.type, guidesOrientation))
        }

        // 180 of 255 alpha keeps the camera image visible through the template, which is sized and
        // placed exactly over the guides.
        imageViewDocumentMask!!.imageAlpha = 180
        imageViewDocumentMask!!.x = documentGuidesDisplayRect.left.toFloat()
        imageViewDocumentMask!!.y = documentGuidesDisplayRect.top.toFloat()
        imageViewDocumentMask!!.visibility = View.VISIBLE

        val imageViewDocumentParams = ViewGroup.LayoutParams(
            documentGuidesDisplayRect.right -
                    documentGuidesDisplayRect.left, documentGuidesDisplayRect.bottom -
                    documentGuidesDisplayRect.top
        )
        addContentView(imageViewDocumentMask, imageViewDocumentParams)
    }

    /**
     * Vertical guides always use the generic vertical front template. In horizontal mode the type
     * picks the picture, and "ROU" ID cards use the passport template.
     */
    private fun getFrontDocumentTemplate(
        documentType: DocumentType,
        orientation: GuidesOrientation
    ): Int {
        if (orientation == GuidesOrientation.VERTICAL) {
            return R.drawable.onboarding_vertical_front_document_no_frame
        }
        return when (documentType) {
            DocumentType.IDCARD -> if (documentIssuingCountry == "ROU") {
                R.drawable.onboarding_passport_template_no_frame
            } else {
                R.drawable.onboarding_front_id_template_no_frame
            }
            DocumentType.DRIVERLICENSE -> R.drawable.onboarding_front_driver_license_no_frame
            DocumentType.RESIDENCEPERMIT -> R.drawable.onboarding_front_resident_permit_template_no_frame
            DocumentType.PASSPORT -> R.drawable.onboarding_passport_template_no_frame
            DocumentType.HEALTHINSURANCECARD -> R.drawable.onboarding_vertical_front_document_no_frame
            DocumentType.DOCUMENT -> R.drawable.onboarding_vertical_front_document_no_frame
        }
    }

    /**
     * Mirrors the front lookup for the back side: vertical guides use the generic vertical back
     * template, and generic documents fall back to the ID-card back template.
     */
    private fun getBackDocumentTemplate(
        documentType: DocumentType,
        orientation: GuidesOrientation
    ): Int {
        if (orientation == GuidesOrientation.VERTICAL) {
            return R.drawable.onboarding_vertical_back_document_no_frame
        }
        return when (documentType) {
            DocumentType.IDCARD -> R.drawable.onboarding_back_id_template_no_frame
            DocumentType.DRIVERLICENSE -> R.drawable.onboarding_back_driver_license_no_frame
            DocumentType.RESIDENCEPERMIT -> R.drawable.onboarding_back_resident_permit_template_no_frame
            DocumentType.PASSPORT -> R.drawable.onboarding_passport_template_no_frame
            DocumentType.HEALTHINSURANCECARD -> R.drawable.onboarding_back_health_insurance_card_template_no_frame
            DocumentType.DOCUMENT -> R.drawable.onboarding_back_id_template_no_frame
        }
    }

    /**
     * Fades the template over one second after startOffset milliseconds (200 by default, 2000 when
     * entering manual mode). isShowingDocumentMask is cleared at once, and the view is detached
     * only when the fade ends.
     */
    private fun removeDocumentMask(startOffset: Long = 200) {
        if (isShowingDocumentMask) {
            runOnUiThread {
                isShowingDocumentMask = false
                isAnimationDisappearing = true

                val anim = AlphaAnimation(1.0f, 0.0f)
                anim.interpolator = AccelerateInterpolator()
                anim.startOffset = startOffset
                anim.duration = 1000

                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) { }

                    override fun onAnimationRepeat(animation: Animation?) { }

                    override fun onAnimationEnd(animation: Animation?) {
                        // Detaching is best-effort; an exception, for example when the view is
                        // already gone, is swallowed.
                        try {
                            animation!!.reset()
                            imageViewDocumentMask!!.clearAnimation()
                            (imageViewDocumentMask!!.parent as ViewManager).removeView(imageViewDocumentMask!!)
                            isAnimationDisappearing = false
                        } catch (ignored: Exception) {
                        }

                    }
                })

                val animSet = AnimationSet(false)
                animSet.addAnimation(anim)
                imageViewDocumentMask?.startAnimation(animSet)
            }
        }
    }

    /**
     * Enters or re-enters manual mode. It stops the alert timer, hides the info text, badge and
     * progress bar, shows the orientation row, fades the template and prepares the shutter and,
     * when enabled, the flash button. It runs again on every retry.
     */
    private fun setManualCapture() {
        captureMode = CaptureMode.MANUAL
        voidTimer()
        bottomInfoTextView?.visibility = View.INVISIBLE
        val poweredByAlice = findViewById<ImageView>(R.id.iv_alice_powered)
        poweredByAlice.visibility = View.INVISIBLE
        progressBar.visibility = View.INVISIBLE
        setVisibilityToSwitchButtons(View.VISIBLE)
        removeDocumentMask(2000)
        setManualCaptureButton()

        if (withTorchFlash && isFlashAvailable) {
            setFlashButton()
        }
    }

    private fun setVisibilityToSwitchButtons(visibility: Int) {
        if (needsOrientationButtons) {
            findViewById<ConstraintLayout>(R.id.layoutGuidesOrientationIcons).visibility = visibility
        }
    }

    /**
     * A new ShutterButton is built on every call. Its click marks the next frame for freezing and
     * hides the capture controls.
     */
    private fun setManualCaptureButton() {
        shutterButton = ShutterButton(this, canvasSize, needsOrientationButtons)

        shutterButton.setOnClickListener {
            publisher?.publish(DocManualCaptured())
            buttonCaptureActivated = true
            buttonCaptureAction()
        }
    }

    /**
     * The square button is 8% of the canvas width. It is centred at 78% of the width, and at 89%
     * of the height with orientation buttons or 80% without. On a 1080x2000 canvas that is 86
     * pixels at (799, 1737).
     */
    private fun setFlashButton() {
        flashButton = Button(this)
        flashButton.visibility = View.VISIBLE

        val flashButtonWidth = (canvasSize.width * 0.08).toInt()

        val flashButtonHeight = (canvasSize.width * 0.08).toInt()

        val flashButtonVerticalConstant = if (needsOrientationButtons) 0.89 else 0.8

        // Sets the icon from the remembered torch state, so a rebuilt button matches it.
        setFlashButtonMode()

        val flashButtonParams = ViewGroup.LayoutParams(flashButtonWidth, flashButtonHeight)
        flashButton.x = (canvasSize.width * 0.78 - flashButtonWidth / 2).toFloat()
        flashButton.y = (canvasSize.height * flashButtonVerticalConstant - flashButtonHeight / 2).toFloat()

        addContentView(flashButton, flashButtonParams)

        flashButton.setOnClickListener {
            changeFlashButtonMode()
        }
    }

    /**
     * Flips the stored state, swaps the icon and switches the torch to match.
     */
    private fun changeFlashButtonMode() {
        flashButtonActivated = !flashButtonActivated

        if (flashButtonActivated) {
            flashButton.background = this.getDrawable(R.drawable.flash_on)
        } else {
            flashButton.background = this.getDrawable(R.drawable.flash_off)
        }

        toggleTorch(flashButtonActivated)
    }

    private fun setFlashButtonMode() {
        if (flashButtonActivated) {
            flashButton.background = this.getDrawable(R.drawable.flash_on)
        } else {
            flashButton.background = this.getDrawable(R.drawable.flash_off)
        }
    }

    /**
     * Does nothing unless the stage allows the torch and the device has a flash.
     */
    private fun toggleTorch(on: Boolean) {
        if (isFlashAvailable && withTorchFlash) {
            if (on) {
                aliceCaptureCamera?.turnOnFlash()
            } else {
                aliceCaptureCamera?.turnOffFlash()
            }
        }
    }

    /**
     * Hides the orientation row, template, shutter and flash button, and switches the torch off.
     * The retry and send buttons appear 100 ms later.
     */
    private fun buttonCaptureAction() {
        setVisibilityToSwitchButtons(View.INVISIBLE)
        imageViewDocumentMask?.visibility = View.GONE
        updatedMaskColor(false)
        shutterButton.visibility = View.INVISIBLE

        if (withTorchFlash && isFlashAvailable) {
            toggleTorch(false)
            flashButton.visibility = View.INVISIBLE
        }
        Handler().postDelayed({ setManualRetryAndSendButton() }, 100)
    }

    /**
     * Turns the stored frame into a rotated bitmap and lays it over the whole preview. It then
     * shrinks it to 93% over 150 ms, so the user sees which frame was taken.
     */
    private fun showCapturedPhotoAnimation() {
        val imageWithRotation = BitmapUtils.getBitmap(currentFrame!!, currentFrameMetadata)

        capturedImageView = ImageView(this)

        capturedImageView.setImageBitmap(imageWithRotation)

        capturedImageView.visibility = View.VISIBLE

        val params = FrameLayout.LayoutParams(preview?.width!!, preview?.height!!, Gravity.CENTER)

        // The worker thread only hands the work back to the UI thread, where the view changes must
        // happen.
        Thread {
            runOnUiThread {
                preview?.addView(capturedImageView, params)

                preview?.bringChildToFront(capturedImageView)

                val anim = ScaleAnimation(
                    1f, 0.93f,  1f, 0.93f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f
                )

                anim.duration = 150
                capturedImageView.startAnimation(anim)
            }
        }.start()
    }

    /**
     * Both buttons are half the canvas width and 13% of it tall, centred horizontally, with send
     * at 83% and retry at 75% of the canvas height. On a 1080x2000 canvas the buttons are 540x140,
     * with send at y = 1590 and retry at y = 1430.
     */
    private fun setManualRetryAndSendButton() {

        val sendButtonWidth = (canvasSize.width * 0.5).toInt()

        val sendButtonHeight = (canvasSize.width * 0.13).toInt()

        sendButton = findViewById(R.id.onboardingSendButton)

        retryButton = findViewById(R.id.onboardingRetryButton)

        sendButton.background = this.getDrawable(R.drawable.round_shape_trigger_button)

        retryButton.background = this.getDrawable(R.color.documentCaptureViewRetryButtonBackgroundColor)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sendButton.setTextAppearance(this, R.style.documentCaptureViewSendButtonTextAppearance)
        } else {
            sendButton.setTextAppearance(R.style.documentCaptureViewSendButtonTextAppearance)
        }

        sendButton.x = (canvasSize.width * 0.5 - sendButtonWidth / 2).toFloat()

        sendButton.y = (canvasSize.height * 0.83 - sendButtonHeight / 2).toFloat()

        retryButton.x = (canvasSize.width * 0.5 - sendButtonWidth / 2).toFloat()

        retryButton.y = (canvasSize.height * 0.75 - sendButtonHeight / 2).toFloat()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            retryButton.setTextAppearance(this, R.style.documentCaptureViewRetryButtonTextAppearance)
        } else {
            retryButton.setTextAppearance(R.style.documentCaptureViewRetryButtonTextAppearance)
        }

        sendButton.text = getString(R.string.onboarding_doc_capturer_send_photo)

        retryButton.text = getString(R.string.onboarding_doc_capturer_retry_photo)

        // Shows the small spinner inside the send button before the upload starts; the response
        // callback hides it again.
        sendButton.setOnClickListener {
            publisher?.publish(DocManualUploaded())
            val progressBar = findViewById<ProgressBar>(R.id.progressBarDocumentSendButton)
            progressBar.visibility = View.VISIBLE
            progressBar.bringToFront()
            sendButtonAction()
        }

        retryButton.setOnClickListener {
            publisher?.publish(DocManualRetried())
            retryButtonAction()
        }

        val sendButtonParams = sendButton.layoutParams
        sendButtonParams.width = sendButtonWidth
        sendButtonParams.height = sendButtonHeight
        sendButton.layoutParams = sendButtonParams

        val retryButtonParams = sendButton.layoutParams
        retryButtonParams.width = sendButtonWidth
        retryButtonParams.height = sendButtonHeight
        retryButton.layoutParams = retryButtonParams

        FontUtil.setFontAppearance(sendButton, FontType.REGULAR)
        FontUtil.setFontAppearance(retryButton, FontType.REGULAR)
        sendButton.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
    }

    /**
     * Restores the torch to the user's choice, unfreezes frames, hides the retry and send buttons
     * and the frozen image, and goes back to the shutter through setManualCapture.
     */
    private fun retryButtonAction() {
        if (withTorchFlash && isFlashAvailable) {
            setFlashButtonMode()
            toggleTorch(flashButtonActivated)
        }

        photoIsCaptured = false

        sendButton.visibility = View.INVISIBLE

        retryButton.visibility = View.INVISIBLE

        if (::capturedImageView.isInitialized) {
            preview?.removeView(capturedImageView)
        }

        imageViewDocumentMask?.visibility = View.GONE

        setManualCapture()
    }

    /**
     * sendDocument sets sendingRequest itself. sendingManualRequest is set here and stays true
     * until a retry from an error dialog or a 206 response.
     */
    private fun sendButtonAction() {
        sendDocument()
        sendingManualRequest = true
        sendButton.visibility = View.INVISIBLE
        retryButton.visibility = View.INVISIBLE
    }

    /**
     * Opened by the timer or by accumulated rejections, and skipped while the side is done, an
     * upload is pending or a dialog is open. The timer stays stopped until the user chooses retry.
     */
    private fun showAlert() {
        if (processFinished or sendingRequest or (customAlertDialog?.isShowing == true)) {
            return
        }

        val feedback = addDocumentFeedback.feedbackToShow(
            documentConfig.type, documentSide, documentIssuingCountry)

        // Only after the first part was accepted, and never for passports, a wrong-document alert
        // also clears what the server holds for this side.
        if (stateProgressBar == 1 && feedback == AddDocumentFeedback.WRONG_DOC) {
            if (documentConfig.type != DocumentType.PASSPORT) {
                clearProgressBar()
            }
        }

        voidTimer()
        showCaptureAlert(feedback, documentIssuingCountry)
        retryMessageHasBeenShown = true
    }

    /**
     * Counts this alert toward the manual offer and publishes the alert event with all recorded
     * detections. It then fills the reused dialog with the feedback message and its buttons.
     */
    private fun showCaptureAlert(addDocumentFeedback: AddDocumentFeedback, issuingCountry: String) {
        if (this.isFinishing) {
            return
        }

        numberTimesAlertHasBeenDisplayed++
        if (numberTimesAlertHasBeenDisplayed >= attemptsToShowManualAlert &&
            attemptsToShowManualAlert != 0) {
            showManualOption = true
        }
        timesAlertDisplayedToEventsStatistics++

        publisher?.publish(
            DocAutoAlertShown(this.documentDetectionsRegister.getDetections(), addDocumentFeedback.toString())
        )

        val messageToShow = this.addDocumentFeedback.getMessageToShow(this,
                documentConfig.type, documentSide, issuingCountry, addDocumentFeedback)

        this.customAlertDialog = this.customAlertDialog?.build()

        this.customAlertDialog?.setTitle(messageToShow.first)
        this.customAlertDialog?.setMessage(messageToShow.second)

        if (showManualOption) {
            // The manual button switches modes and then shows a template that setManualCapture has
            // already scheduled to fade after 2 seconds.
            this.customAlertDialog?.setNegativeButton(getString(R.string.onboarding_doc_capturer_manual)) {
                publisher?.publish(DocManualStarted())
                captureMode = CaptureMode.MANUAL
                setManualCapture()
                showDocumentMask()
            }
        }

        // Dismiss is offered only when both the stage allows it and the feedback says wrong
        // document, missing MRZ or wrong document without a face. It finishes with
        // DISMISS_BUTTON_CODE.
        if (dismissButton &&
            (addDocumentFeedback == AddDocumentFeedback.WRONG_DOC ||
                    addDocumentFeedback == AddDocumentFeedback.MISSING_MRZ ||
                    addDocumentFeedback == AddDocumentFeedback.WRONG_DOC_MISSING_FACE)) {

            this.customAlertDialog?.setNeutralButton(getString(R.string.onboarding_doc_capturer_dismiss)) {
                setResult(DISMISS_BUTTON_CODE)
                finish()
            }
        }

        // Retry restarts the 12-second timer, clears the feedback counters and shows the template
        // again.
        this.customAlertDialog?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) {
            publisher?.publish(DocAutoRetried())
            restartTimer()
            this.addDocumentFeedback.resetCounters()
            showDocumentMask()
        }

        this.customAlertDialog?.show()
    }

    /**
     * Used for connection and server errors in auto mode, with a fresh dialog each time. Retry
     * attaches an empty action, and cancel finishes with RESULT_CANCELED.
     */
    private fun showCustomAlertDialog(errorType: String, title: String, subtitle: String){

        if ((isFinishing or isChangingOrientation or (customAlertDialog?.isShowing == true))) {
            return
        }

        timesAlertDisplayedToEventsStatistics++

        this.customAlertDialog = CustomAlertDialog(this).build()

        this.customAlertDialog?.setTitle(title)
        this.customAlertDialog?.setMessage(subtitle)

        this.customAlertDialog?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) { }

        this.customAlertDialog?.setNegativeButton(getString(android.R.string.cancel)) {
            setResult(RESULT_CANCELED)
            finish()
        }

        this.customAlertDialog?.show()
    }

    /**
     * Wraps a client response into the OnboardingCommandResult matching its success or failure,
     * stored under the "onboardingCommandResult" extra.
     */
    fun createIntentResponse(response: OnboardingClient.Response) : Intent {
        val onboardingCommandResult = when (response) {
            is OnboardingClient.Response.Success -> OnboardingCommandResult.Success(response.message)
            is OnboardingClient.Response.Failure -> OnboardingCommandResult.Failure(response.error)
        }
        val returnIntent = Intent()
        returnIntent.putExtra("onboardingCommandResult", onboardingCommandResult)

        return returnIntent
    }

    /**
     * True paints the guides as right and false as wrong; it does nothing before initGuides.
     */
    private fun updatedMaskColor(idDocumentDetected: Boolean) {
        if (idDocumentDetected) {
            mUXDocumentMaskView?.setFaceMaskRight()
        } else {
            mUXDocumentMaskView?.setFaceMaskWrong()
        }
    }

    /**
     * Returns early if the activity is already finishing, so repeated cancel paths set the result
     * only once.
     */
    private fun finishActivityWithCancel() {
        if (isFinishing) {
            return
        }

        processFinished = true

        if (onboardingCommands) {
            val returnIntent = Intent()
            returnIntent.putExtra(
                "onboardingCommandResult",
                OnboardingCommandResult.Cancel()
            )
            setResult(Activity.RESULT_OK, returnIntent)
        }

        finish()
    }

    /**
     * No-op in MANUAL mode. Removing the pending post first keeps at most one alert scheduled.
     */
    private fun restartTimer() {
        if (captureMode != CaptureMode.MANUAL) {
            voidTimer()
            alertTimer.postDelayed(mRunnable, timeAlertTimer.toLong())
        }
    }

    private fun voidTimer() {
        alertTimer.removeCallbacks(mRunnable)
    }

    /**
     * Each resume rebuilds the camera when onPause has released it.
     */
    override fun onResume() {
        super.onResume()

        initCamera()
    }

    /**
     * Creates the camera only when none exists, with this activity as delegate and the preview
     * frame as host. Setup continues in onInitializedCamera.
     */
    private fun initCamera() {
        if (aliceCaptureCamera == null) {
            aliceCaptureCamera = AliceCameraFactoryProvider.get(
                AliceCameraType.ANDROID_CAMERA1, this, this, preview!!
            )
        }
    }

    override fun onRestart() {
        super.onRestart()

        // onResume follows and calls initCamera again, but that second call finds a camera and
        // does nothing.
        initCamera()
    }

    /**
     * Leaving the screen tears the camera down and cancels the flow. The exceptions are a manual
     * upload in flight and the permission prompt, so onResume can rebuild the camera.
     */
    override fun onPause() {
        super.onPause()

        // Releasing is posted to the UI thread, but the field is cleared at once, so a later
        // onInitializedCamera returns at its null check.
        runOnUiThread {
            aliceCaptureCamera?.finish()
        }

        aliceCaptureCamera = null

        // sendingManualRequest is cleared by the retry actions of the manual error dialogs and by a
        // partial acceptance of a manual capture.
        if (!sendingManualRequest && !requestingPermission) {
            finishActivityWithCancel()
        }
    }

    /**
     * Ignored while a manual upload is in flight. Otherwise it publishes BackPressed and, in
     * command mode, sets a Cancel result before finishing.
     */
    override fun onBackPressed() {
        if (!sendingManualRequest) {
            publisher?.publish(BackPressed(OnboardingScreen.DOC_CAPTURE.getString()))
            processFinished = true

            if (onboardingCommands) {
                val returnIntent = Intent()
                returnIntent.putExtra(
                    "onboardingCommandResult",
                    OnboardingCommandResult.Cancel()
                )
                setResult(Activity.RESULT_OK, returnIntent)
            }

            finish()
        }
    }

    override fun onSurfaceChangedError() {
        showCameraError()
    }

    /**
     * Takes a View so it matches a click-handler signature; the argument is not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onVerticalOrientationButtonPressed(view: View) {
        if (!needsOrientationButtons) {
            return
        }

        rotateGuides(GuidesOrientation.VERTICAL)
    }

    @Suppress("UNUSED_PARAMETER")
     fun onHorizontalOrientationButtonPressed(view: View) {
        if (!needsOrientationButtons) {
            return
        }

        rotateGuides(GuidesOrientation.HORIZONTAL)
    }

    /**
     * Switching to the orientation already in use does nothing. Otherwise frames and uploads are
     * blocked while the overlay, crop rect and template are rebuilt. In MANUAL mode the new
     * template fades again after 200 ms, and the timer restarts only in AUTO mode.
     */
    private fun rotateGuides(orientationToSwitchTo: GuidesOrientation) {
        if (!needsOrientationButtons) {
            return
        }

        if (guidesOrientation != orientationToSwitchTo) {
            isChangingOrientation = true
            guidesOrientation = orientationToSwitchTo
            publisher?.publish(
                DocCaptureOrientationSwitched(
                    captureMode.name,
                    orientationToSwitchTo.getString()
                )
            )
            changeGuidesOrientation()
            imageViewDocumentMask?.visibility = View.GONE
            isShowingDocumentMask = false
            showDocumentMask()
            if (captureMode == CaptureMode.MANUAL) {
                removeDocumentMask(200)
            }

            restartTimer()
            isChangingOrientation = false
        }
    }

    /**
     * Reuses the dialog with a single cancel button, which ends the flow with RESULT_CANCELED.
     */
    private fun showCameraError() {
        if (this.isFinishing) {
            return
        }

        this.customAlertDialog?.build()
                ?.setTitle(getString(R.string.onboarding_error_title_camera))
                ?.setMessage(getString(R.string.onboarding_error_subtitle_camera))
                ?.setNegativeButton(getString(android.R.string.cancel)) {
                    setResult(RESULT_CANCELED)
                    finish()
                }
                ?.show()
    }

    /**
     * Offers only retry, which clears the manual upload flag and returns to the shutter.
     */
    private fun showCameraErrorFromManualCapture() {
        if (this.isFinishing) {
            return
        }

        this.customAlertDialog?.build()
                ?.setTitle(getString(R.string.onboarding_error_title_camera))
                ?.setMessage(getString(R.string.onboarding_error_subtitle_camera))
                ?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) {
                    sendingManualRequest = false
                    retryButtonAction()
                }
        this.customAlertDialog?.show()
    }

    /**
     * Skipped if a dialog is already open. Retry returns to the shutter, and cancel ends the flow
     * with RESULT_CANCELED.
     */
    private fun showFailManualCapture(errorType: String, title: String, subtitle: String) {

        if (isFinishing or (customAlertDialog?.isShowing == true)) {
            return
        }
        timesAlertDisplayedToEventsStatistics++

        this.customAlertDialog?.build()
            ?.setTitle(title)
            ?.setMessage(subtitle)
            ?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) {
                sendingManualRequest = false
                retryButtonAction()
            }
            ?.setNegativeButton(getString(android.R.string.cancel)) {
                setResult(RESULT_CANCELED)
                finish()
            }
            ?.show()
    }

    /**
     * Hiding the send spinner is best-effort, and exceptions are swallowed.
     */
    private fun hideProgressBarButtonSend() {
        try {
            val progressBar = findViewById<ProgressBar>(R.id.progressBarDocumentSendButton)
            progressBar.visibility = View.INVISIBLE
        } catch (ignored: Exception) {}
    }

    /**
     * Reads the fontTheme attribute from the onboarding style as a string and parses it as an
     * integer. If the attribute is missing or not a number, the result is 0.
     */
    private fun getOnboardingFontTheme(): Int {
        var fontTheme = 0
        try {
            val attrs = intArrayOf(R.attr.fontTheme)
            val typedArray = obtainStyledAttributes(R.style.onboardingFontTheme, attrs)
            fontTheme = typedArray.getString(0).also { typedArray.recycle() }!!.toInt()
        } catch (error: Exception) {}
        return fontTheme
    }

    /**
     * Stops the progress animation loop by removing everything posted to mainHandler.
     */
    override fun onDestroy() {
        super.onDestroy()

        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Set after the first full layout in onInitializedCamera, so a later camera initialization,
     * for example after the permission prompt, only restarts the camera.
     */
    private var viewAlreadyPresented = false

}

/***********************************************************************************************
 * Enum
 ***********************************************************************************************/

enum class CaptureMode { AUTO, MANUAL }
