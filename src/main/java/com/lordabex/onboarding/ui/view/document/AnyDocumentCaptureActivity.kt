/*
 * Drives the on-screen part of document capture. It turns what the AnyDocumentCaptureViewModel
 * emits into overlays drawn over the camera preview: the document mask, a three-step progress bar,
 * an info text, check and turn-document animations, alert dialogs, and the manual shutter, send
 * and retry buttons. The ViewModel is started in onCreate and owns the capture logic. The activity
 * only observes its streams and sends user choices back through calls such as retryButton,
 * setManualCapture, captureButtonPressed and sendManualFrame. Analytics events go out through the
 * shared publisher as each step or choice happens. Several lateinit views exist only after a given
 * stream has fired, so the ViewModel must emit in a workable order.
 */
package com.lordabex.onboarding.ui.view.document

import android.animation.Animator
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.databinding.ActivityCaptureAnyDocumentBinding
import com.lordabex.onboarding.di.OnboardingScreen
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.doccapture.action.DocManualCaptured
import com.lordabex.onboarding.events.new_.doccapture.action.DocManualRetried
import com.lordabex.onboarding.events.new_.doccapture.action.DocManualUploaded
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocCaptureAnimationShown
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocManualSelected
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocRecognitionAlertShown
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocRecognitionRetried
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocTypeSelected
import com.lordabex.onboarding.events.new_.doccountryselector.screen.DocRecognitionCapture
import com.lordabex.onboarding.mlkit.BitmapUtils
import com.lordabex.onboarding.mlkit.FrameMetadata
import com.lordabex.onboarding.ui.components.ShutterButton
import com.lordabex.onboarding.ui.viewmodel.document.AnyDocumentCaptureViewModel
import com.lordabex.onboarding.utils.AddDocumentFeedbackManager
import com.lordabex.onboarding.utils.CustomAlertDialog
import com.lordabex.onboarding.utils.FontType
import com.lordabex.onboarding.utils.FontUtil
import com.lordabex.onboarding.utils.IdentifyFeedback
import com.lordabex.onboarding.utils.InternationalizationUtils
import com.lordabex.onboarding.utils.getOnboardingFontTheme
import com.lordabex.onboarding.ux.UXDocumentMaskView
import com.lordabex.onboarding.ux.UXSize

class AnyDocumentCaptureActivity : AppCompatActivity() {

    /**
     * Turns a feedback code plus the document's type, side and issuing country into the title and
     * message pair that showCaptureAlert displays.
     */
    private val addDocumentFeedback = AddDocumentFeedbackManager()
    private lateinit var binding: ActivityCaptureAnyDocumentBinding
    /**
     * Used by updateProgressBar so the progress value is always written from the main looper,
     * whatever thread the call comes from.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    // Declare views and other UI components
    var mUXDocumentMaskView: UXDocumentMaskView? = null
    /**
     * Assigned in setBottomInfoText. The layout listener registered there reads it later, so it
     * sees the view set in that same call.
     */
    var bottomInfoTextView: TextView? = null

    // Declare other variables
    var progressCount: Int = 0
    /**
     * Null until onCreate fetches the instance. Every publish uses a safe call, so any event
     * before that is dropped.
     */
    private var publisher: IEventPublisher? = null

    /**
     * Created by setProgressBar when initIdentifyUX fires. The showManualCapture observer,
     * updateProgressBar and readjustProgressBar all touch it, and would throw
     * UninitializedPropertyAccessException if they ran first.
     */
    lateinit var progressBar: ProgressBar
    private lateinit var flashButton: Button
    lateinit var imageViewCheckAnimation: ImageView
    /**
     * Set only by setManualCaptureButton. buttonCaptureAction hides it, so a manual frame must not
     * arrive before the manual button has been created.
     */
    private lateinit var shutterButton: ShutterButton
    /**
     * Built with this as its context during field initialisation, before onCreate. Each alert
     * method replaces it with the result of build() and then configures that result.
     */
    private var customAlertDialog: CustomAlertDialog? = CustomAlertDialog(this)

    /**
     * Scoped to this activity by viewModels(), so the same instance is handed back while the
     * activity lives.
     */
    private val documentCaptureViewModel: AnyDocumentCaptureViewModel by viewModels()

    /**
     * The binding is inflated and set as content before start(), so the preview FrameLayout passed
     * to the ViewModel is already attached. All observers are registered after start().
     * FLAG_KEEP_SCREEN_ON stops the display from sleeping during a capture session.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCaptureAnyDocumentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        FontUtil.setFontTheme(getOnboardingFontTheme(this))

        val previewLayout: FrameLayout = binding.cameraPreview
        documentCaptureViewModel.start(this, previewLayout, intent)
        publisher = EventPublisher.getInstance()

        // The pair carries the view geometry first and the document config second. The mask is
        // created before anything else because later steps recolour and resize it. setProgressBar
        // adds the bar hidden; it is only shown later by readjustProgressBar.
        documentCaptureViewModel.initIdentifyUX.observe(this) {
            setDocumentMaskView()
            setTitleSubtitle(it.second)
            setTitleSubtitleAppearance()
            setBottomInfoText(it.first, it.second)
            setProgressBar(it.first)
            setPoweredBy(it.first)
        }
        // The third value marks the add-document case. When it is true, the bar and info text are
        // not rebuilt, and the resize animation ends without moving the bar.
        documentCaptureViewModel.setAddDocumentUX.observe(this) {
            setTitleSubtitle(it.second)

            if(!it.third) {
                setProgressBar(it.first)
                setBottomInfoText(it.first, it.second)
            }
            resizeDocumentMaskAnimation(0.84f, 0.64f, it.first, it.third)
        }
        // Marks the mask as right and sets the bar to 3 of 3 (100). The check animation then tells
        // the ViewModel, after 2000 ms, that the process has finished.
        documentCaptureViewModel.processFinished.observe(this) {
            updatedMaskColor(true)
            updateProgressBar(3)
            setCheckAnimation(it) {
                documentCaptureViewModel.processFinished()
            }
        }
        // The triple holds the feedback code, the view geometry and the document config. This
        // alert always offers the manual option alongside retry.
        documentCaptureViewModel.showFeedback.observe(this) {
            val titleAndDescription = addDocumentFeedback.getMessageToShow(this, it.third.type, it.third.side, it.third.issuingCountry, it.first)
            showCaptureAlert(titleAndDescription, true, it.second)
        }
        // Each value is the number of successful steps so far. It also flips the mask to its right
        // colour.
        documentCaptureViewModel.progressBar.observe(this) {
            updatedMaskColor(true)
            updateProgressBar(it)
        }
        // The pair is the feedback value and the document types allowed. The value's toString is
        // published before the dialog is built.
        documentCaptureViewModel.identifyFeedback.observe(this) {
            publisher?.publish(DocRecognitionAlertShown(it.first.toString()))
            processIdentifyFeedback(it.first, it.second)
        }
        // Switches the screen to manual mode. It builds the shutter button and hides the progress
        // bar, the info text and the powered-by image.
        documentCaptureViewModel.showManualCapture.observe(this) {
            setManualCaptureButton(it)
            progressBar.visibility = View.INVISIBLE
            bottomInfoTextView?.visibility = View.INVISIBLE
            val poweredByAliceImageView = findViewById<ImageView>(R.id.iv_alice_powered)
            poweredByAliceImageView.visibility = View.INVISIBLE
        }
        // Carries the raw frame bytes, their FrameMetadata and the view geometry used to lay out
        // the send and retry buttons.
        documentCaptureViewModel.manualFrameCaptured.observe(this) {
            buttonCaptureAction(it.first, it.second, it.third)
        }
        // Same check animation as processFinished, but it reports frontCapturedProcessed so the
        // ViewModel can move on to the back side.
        documentCaptureViewModel.showFrontCapturedAnimation.observe(this) {
            updatedMaskColor(true)
            setCheckAnimation(it) {
                documentCaptureViewModel.frontCapturedProcessed()
            }
        }
        // The third value marks manual mode. In that case the auto-capture text and the send,
        // retry and spinner views are hidden, and a fresh shutter button is made. Any frozen photo
        // from the previous side is removed; the isInitialized check is needed because
        // capturedImageView exists only after a manual capture.
        documentCaptureViewModel.showTurnDocumentAnimation.observe(this) {
            publisher?.publish(DocCaptureAnimationShown())
            updatedMaskColor(false)

            setTitleSubtitle(it.second)
            if (!it.third)
                setBottomInfoText(it.first, it.second)
            else {
                findViewById<TextView>(R.id.bottom_info_text).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.progressBarDocumentSendButton).visibility = View.INVISIBLE
                findViewById<Button>(R.id.onboardingSendButton).visibility = View.INVISIBLE
                findViewById<Button>(R.id.onboardingRetryButton).visibility = View.INVISIBLE
                setManualCaptureButton(it.first)
                if (::capturedImageView.isInitialized)
                    (findViewById<FrameLayout>(R.id.cameraPreview))?.removeView(capturedImageView)
            }
            showTurnDocumentAnimation()
        }
        documentCaptureViewModel.hideTurnDocumentAnimation.observe(this) {
        }
    }

    /**
     * Runs on every start, so the screen event is published again each time the activity returns
     * to the foreground.
     */
    override fun onStart() {
        super.onStart()
        publisher?.publish(DocRecognitionCapture())
    }

    /**
     * The negative manual button is added only when showManual is true; retry is always the
     * positive button. Both buttons only notify the ViewModel, which decides what happens next.
     */
    private fun showCaptureAlert(titleAndDescription: Pair<String, String>, showManual: Boolean, anyDocumentViewConfig: AnyDocumentViewConfig) {
        // If build() ever returns null, the field becomes null and every later alert call in this
        // activity turns into a no-op.
        customAlertDialog = customAlertDialog?.build()
        customAlertDialog?.setTitle(titleAndDescription.first)
        customAlertDialog?.setMessage(titleAndDescription.second)
        var buttonText = ""
        if (showManual) {
            buttonText = getString(R.string.onboarding_doc_capturer_manual)
            customAlertDialog?.setNegativeButton(buttonText) {
                documentCaptureViewModel.setManualCapture()
            }
        }
        buttonText = getString(R.string.onboarding_doc_capturer_retry)
        customAlertDialog?.setPositiveButton(buttonText) {
            documentCaptureViewModel.retryButton()
        }
        customAlertDialog?.show()
    }
    /**
     * Runs on the main looper: the mask takes the current ratio every 4 ms, going down 0.01 each
     * time. Float steps are not exact, so the count is about 21.
     */
    private fun resizeDocumentMaskAnimation(from: Float, to: Float, anyDocumentViewConfig: AnyDocumentViewConfig, addDocument: Boolean) {
        // A new Handler and counter are made on each call, so two calls that overlap would run two
        // loops driving the same mask.
        val handler = Handler(Looper.getMainLooper())

        var progress = from

        val runnable = object : Runnable {
            override fun run() {
                // Update the document mask view
                mUXDocumentMaskView?.changeSize(progress)
                // Update progress
                progress -= 0.01f

                // Keep going until the final aspect ratio is reached
                if (progress >= to) {
                    handler.postDelayed(this, 4)
                } else if (!addDocument) {
                    readjustProgressBar(anyDocumentViewConfig)
                }
            }
        }

        // Start the animation
        handler.post(runnable)
    }
    /**
     * Places the animation view over the mask's guides rect and gives it the same width and
     * height, so the animation covers the document outline. The listener hides the view on the
     * first repeat, so it shows a single cycle. The view is made visible only after its size and
     * position are set. The !! calls require setDocumentMaskView to have run.
     */
    private fun showTurnDocumentAnimation() {
        val documentWidth : Int = mUXDocumentMaskView!!.mUXDocumentView.guidesRect.width()
        val documentHeight : Int = mUXDocumentMaskView!!.mUXDocumentView.guidesRect.height()

        binding.animationView.x = mUXDocumentMaskView!!.mUXDocumentView.guidesRect.left.toFloat()

        binding.animationView.y = mUXDocumentMaskView!!.mUXDocumentView.guidesRect.top.toFloat()
        val lottieAnimationView = binding.animationView


        val layoutParams: android.view.ViewGroup.LayoutParams = binding.animationView.layoutParams
        layoutParams.width = documentWidth
        layoutParams.height = documentHeight
        binding.animationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
                lottieAnimationView.visibility = View.INVISIBLE
            }

        }

        )
        lottieAnimationView.playAnimation()

        lottieAnimationView.layoutParams = layoutParams

        lottieAnimationView.visibility = View.VISIBLE
    }



    /**
     * The starting ratio 0.84 matches the from value that setAddDocumentUX passes to the resize
     * animation. The background is white at alpha 180 of 255, a partly see-through veil outside
     * the guides.
     */
    private fun setDocumentMaskView() {
        mUXDocumentMaskView = UXDocumentMaskView(this, 0.84f)
        mUXDocumentMaskView!!.setBackgroundMaskColor(Color.argb(180,255,255,255))
    }

    /**
     * The country line is the flag emoji, three spaces, then the translated country name.
     * bringToFront keeps it above overlays added later.
     */
    private fun setTitleSubtitle(documentConfig: DocumentConfig) {
        findViewById<TextView>(R.id.title_document_capturer).text = InternationalizationUtils.documentTypeToAndroidString(this, documentConfig.type)
        findViewById<TextView>(R.id.subtitle_document_capturer).text = InternationalizationUtils.documentSideToAndroidString(this, documentConfig.side, documentConfig.type)
        findViewById<TextView>(R.id.country_document_capturer).text = InternationalizationUtils.toFlagEmoji(documentConfig.issuingCountry) + "   " + InternationalizationUtils.translateCountryName(documentConfig.issuingCountry, this)
        findViewById<TextView>(R.id.country_document_capturer).bringToFront()
    }

    /**
     * TEST_WARNING only swaps the image and leaves its current visibility unchanged.
     */
    private fun setPoweredBy(anyDocumentViewConfig: AnyDocumentViewConfig) {
        val poweredByAliceImageView = findViewById<ImageView>(R.id.iv_alice_powered)
        when (anyDocumentViewConfig.poweredByStyle) {
            PoweredByStyle.VISIBLE -> poweredByAliceImageView.visibility = View.VISIBLE
            PoweredByStyle.WHITE_LABEL -> poweredByAliceImageView.visibility = View.INVISIBLE
            PoweredByStyle.TEST_WARNING -> {
                poweredByAliceImageView.setImageResource(R.drawable.powered_by_alice_test_warning)
            }
        }
    }

    /**
     * Fonts are applied after the styles so that FontUtil's typeface wins over any typeface a
     * style sets.
     */
    private fun setTitleSubtitleAppearance() {
        val titleDocumentUx = findViewById<TextView>(R.id.title_document_capturer)
        setTextAppearance(this, R.style.documentCaptureViewTitleTextAppearance, titleDocumentUx)

        val subtitleDocumentUx = findViewById<TextView>(R.id.subtitle_document_capturer)
        setTextAppearance(this, R.style.documentCaptureViewSubtitleTextAppearance, subtitleDocumentUx)
        val subtitleCountryUx = findViewById<TextView>(R.id.country_document_capturer)
        setTextAppearance(this, R.style.documentCaptureViewSubtitleTextAppearance, subtitleCountryUx)

        FontUtil.setFontAppearance(titleDocumentUx, FontType.BOLD)
        FontUtil.setFontAppearance(subtitleDocumentUx, FontType.REGULAR)
        FontUtil.setFontAppearance(subtitleCountryUx, FontType.REGULAR)
    }

    /**
     * Layer 0 (the track) is tinted white. The progress layer is tinted green: index 2 when there
     * are three layers (track, secondary, progress), otherwise index 1. Tint errors are swallowed
     * and leave the default colours. Example with a 1080x2340 canvas and a 900 px wide guides
     * rect: x = 540 − 450 = 90, height = 10 px, y = guides bottom + 70.2.
     */
    private fun setProgressBar(anyDocumentViewConfig: AnyDocumentViewConfig) {
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.max = 100
        val progressDrawable: LayerDrawable = progressBar.progressDrawable as LayerDrawable
        try{
            progressDrawable.getDrawable(0).setColorFilter(ContextCompat.getColor(this, R.color.onboardingColorWhite), android.graphics.PorterDuff.Mode.SRC_IN);
            if (progressDrawable.numberOfLayers == 3)
                progressDrawable.getDrawable(2).setColorFilter(ContextCompat.getColor(this, R.color.onboardingColorGreen), android.graphics.PorterDuff.Mode.SRC_IN)
            else
                progressDrawable.getDrawable(1).setColorFilter(ContextCompat.getColor(this, R.color.onboardingColorGreen), android.graphics.PorterDuff.Mode.SRC_IN)
        } catch (ignored: Exception) {}
        val width = anyDocumentViewConfig.documentGuidesDisplayRect.width()
        val height = (anyDocumentViewConfig.canvasSize.width * 0.01).toInt()
        progressBar.x = (anyDocumentViewConfig.canvasSize.width / 2 - width / 2).toFloat()
        progressBar.y = (anyDocumentViewConfig.documentGuidesDisplayRect.bottom + anyDocumentViewConfig.canvasSize.height * 0.03).toFloat() //TODO: Not hardcode
        progressBar.visibility = View.VISIBLE

        val layoutParams = ViewGroup.LayoutParams(width, height)

        addContentView(progressBar, layoutParams)
        progressBar.bringToFront()

        // Added hidden on purpose: readjustProgressBar shows the bar once the mask resize has
        // finished.
        progressBar.visibility = View.INVISIBLE

    }

    /**
     * Uses the same horizontal centring as setProgressBar but places the bar 5% of the canvas
     * height below the guides instead of 3%, to suit the smaller mask.
     */
    fun readjustProgressBar(anyDocumentViewConfig: AnyDocumentViewConfig) {
        val width = anyDocumentViewConfig.documentGuidesDisplayRect.width()
        progressBar.x = (anyDocumentViewConfig.canvasSize.width / 2 - width / 2).toFloat()
        progressBar.y = (anyDocumentViewConfig.documentGuidesDisplayRect.bottom + anyDocumentViewConfig.canvasSize.height * 0.05).toFloat()

        progressBar.visibility = View.VISIBLE
    }

    /**
     * The arithmetic is integer, so 1 step gives 100/3 = 33, 2 steps give 200/3 = 66 and 3 steps
     * give 100.
     */
    private fun updateProgressBar(successPoses: Int) {
        mainHandler.post(object : Runnable {
            override fun run() {
                // Each successful step fills a third of the bar
                progressCount = successPoses
                progressBar.progress = progressCount * progressBar.max / 3
            }
        })
    }

    /**
     * Passports get a fixed lower-cased text. Other documents get a formatted sentence built from
     * side, type and country, in that order. The view is then placed 5% of the canvas width from
     * the left with 90% width (for example x = 54 for a 1080 px canvas), at most three lines, and
     * 10% of the canvas height tall. Errors while sizing or styling are swallowed.
     */
    private fun setBottomInfoText(anyDocumentViewConfig: AnyDocumentViewConfig, documentConfig: DocumentConfig) {
        val bottomInfoText: String
        if (documentConfig.type == DocumentType.PASSPORT)
            bottomInfoText = (getString(R.string.onboarding_sides_info_page)).lowercase()
        else {
            val documentCountry = InternationalizationUtils.translateCountryName(documentConfig.issuingCountry, this)
            val side = InternationalizationUtils.documentSideToAndroidString(this, documentConfig.side, documentConfig.type).lowercase()
            val type = InternationalizationUtils.documentTypeToAndroidString(this, documentConfig.type).lowercase()
            bottomInfoText = getString(R.string.onboarding_doc_capturer_info_text, side, type, documentCountry)
        }

        val poweredByAliceImageView = findViewById<ImageView>(R.id.iv_alice_powered)
        val overlapView = binding.layoutGuidesOrientationIcons
        // A one-shot listener: it removes itself on the first layout pass, when the powered-by
        // image and the guide icons have real positions.
        poweredByAliceImageView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                private fun toPx(dp: Float): Float =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

                override fun onGlobalLayout() {
                    poweredByAliceImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // This branch runs when a point 6% of the canvas height below the guides lies
                    // below the top of the powered-by image and more than 50 dp above the canvas
                    // bottom. The image is then lifted to end 6% of the canvas height above the
                    // bottom of the icon layout. The info text goes 30 dp above that bottom.
                    if(anyDocumentViewConfig.documentGuidesDisplayRect.bottom + anyDocumentViewConfig.canvasSize.height * 0.06 - poweredByAliceImageView.y > 0 && anyDocumentViewConfig.documentGuidesDisplayRect.bottom + anyDocumentViewConfig.canvasSize.height * 0.06 < anyDocumentViewConfig.canvasSize.height -toPx(50f)){
                        poweredByAliceImageView.setY((overlapView.y + overlapView.height - poweredByAliceImageView.height - anyDocumentViewConfig.canvasSize.height * 0.06).toFloat())
                        bottomInfoTextView?.setY((overlapView.y + overlapView.height - toPx(30f)).toFloat())
                    }
                    else{
                        bottomInfoTextView?.setY((overlapView.y+overlapView.height - toPx(30f)).toFloat())
                        // The image is pinned near the canvas bottom (4% of the height plus 20 dp
                        // up) only when the icon layout ends above 96% of the canvas height.
                        if(overlapView.y + overlapView.height < anyDocumentViewConfig.canvasSize.height -(anyDocumentViewConfig.canvasSize.height * 0.04)){
                            poweredByAliceImageView.setY((anyDocumentViewConfig.canvasSize.height-poweredByAliceImageView.height-(anyDocumentViewConfig.canvasSize.height * 0.04 + toPx(20f))).toFloat())
                        }
                    }

                }
            }
        )

        val infoTextWidth: Double = anyDocumentViewConfig.canvasSize.width * 0.9
        bottomInfoTextView = findViewById<TextView>(R.id.bottom_info_text)
        bottomInfoTextView?.bringToFront()
        bottomInfoTextView?.x = (anyDocumentViewConfig.canvasSize.width / 2 - infoTextWidth / 2).toFloat()
        bottomInfoTextView?.text = bottomInfoText
        bottomInfoTextView?.maxLines = 3
        bottomInfoTextView?.visibility = View.VISIBLE
        try {
            val layoutParams = bottomInfoTextView?.layoutParams
            layoutParams!!.width = infoTextWidth.toInt()
            layoutParams.height = (anyDocumentViewConfig.canvasSize.height * 0.1).toInt()

            bottomInfoTextView?.layoutParams = layoutParams
            setTextAppearance(this, R.style.documentCaptureViewInfoTextAppearance, bottomInfoTextView!!)
            FontUtil.setFontAppearance(bottomInfoTextView!!, FontType.REGULAR)
        } catch (ignored:Exception){ }
    }

    private fun readjustGradientTopView(anyDocumentViewConfig: AnyDocumentViewConfig) {
        val gradientTopView = binding.gradientTopView
        val layoutParams = gradientTopView.layoutParams
        layoutParams.height = (anyDocumentViewConfig.documentGuidesDisplayRect.top - gradientTopView.y - 400).toInt() //TODO: Not hardcode
    }

    /**
     * The WITH_MANUAL variants differ from their plain forms only by adding the manual button. The
     * two wrong-document cases share their message and differ only in title. Connection and server
     * errors use the error dialog instead. Any other value shows nothing.
     */
    private fun processIdentifyFeedback(it: IdentifyFeedback, allowedTypes: ArrayList<DocumentType>) {
        var title: String
        var message: String
        when (it) {
            IdentifyFeedback.TIMEOUT -> {
                title = getString(R.string.onboarding_doc_capturer_alert_title_timeout)
                message = getString(R.string.onboarding_doc_capturer_alert_subtitle_timeout)
                showIdentifyFeedbackAlert(title, message, allowedTypes)
            }
            IdentifyFeedback.TIMEOUT_WITH_MANUAL -> {
                title = getString(R.string.onboarding_doc_capturer_alert_title_timeout)
                message = getString(R.string.onboarding_doc_capturer_alert_subtitle_timeout)
                showIdentifyFeedbackAlert(title, message, allowedTypes, true)
            }
            IdentifyFeedback.CONNECTION_ERROR -> {
                title = getString(R.string.onboarding_error_title_connection)
                message = getString(R.string.onboarding_error_subtitle_connection)
                showIdentifyError(title, message)
            }
            IdentifyFeedback.SERVER_ERROR -> {
                title = getString(R.string.onboarding_error_title_technical)
                message = getString(R.string.onboarding_error_subtitle_technical)
                showIdentifyError(title, message)
            }
            IdentifyFeedback.UNIDENTIFIED_DOCUMENT -> {
                title = getString(R.string.onboarding_doc_capturer_alert_title_wrong_doc)
                message = getString(R.string.onboarding_doc_capturer_alert_subtitle_not_allowed_doc, getStringAllowedTypes(allowedTypes))
                showIdentifyFeedbackAlert(title, message, allowedTypes)
            }
            IdentifyFeedback.UNIDENTIFIED_DOCUMENT_WITH_MANUAL -> {
                title = getString(R.string.onboarding_doc_capturer_alert_title_wrong_doc)
                message = getString(R.string.onboarding_doc_capturer_alert_subtitle_not_allowed_doc, getStringAllowedTypes(allowedTypes))
                showIdentifyFeedbackAlert(title, message, allowedTypes, true)
            }
            IdentifyFeedback.UNACCEPTED_DOCUMENT -> {
                title = getString(R.string.onboarding_doc_capturer_alert_title_not_allowed_doc)
                message = getString(R.string.onboarding_doc_capturer_alert_subtitle_not_allowed_doc, getStringAllowedTypes(allowedTypes))
                showIdentifyFeedbackAlert(title, message, allowedTypes)
            }
            IdentifyFeedback.UNACCEPTED_DOCUMENT_WITH_MANUAL -> {
                title = getString(R.string.onboarding_doc_capturer_alert_title_not_allowed_doc)
                message = getString(R.string.onboarding_doc_capturer_alert_subtitle_not_allowed_doc, getStringAllowedTypes(allowedTypes))
                showIdentifyFeedbackAlert(title, message, allowedTypes, true)
            }
            else -> return
        }
    }

    /**
     * The list shows the allowed types' labels in the same order as allowedTypes, so the clicked
     * position indexes straight back into that list. The dialog cannot be cancelled, so the user
     * has to pick a type. The ViewModel is switched to manual capture before it is given the
     * chosen type.
     */
    private fun showSelectDocumentToManual(allowedTypes: ArrayList<DocumentType>) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)

        val dialogView = inflater.inflate(R.layout.custom_dialog_layout, null)
        val listView = dialogView.findViewById<ListView>(R.id.list_view)
        val adapter = ArrayAdapter(this, R.layout.list_item_layout, getAllowedTypes(allowedTypes))
        listView.adapter = adapter
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setCancelable(false)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()

        listView.setOnItemClickListener { _, _, position, _ ->
             alertDialog.dismiss()
            documentCaptureViewModel.setManualCapture()
            documentCaptureViewModel.selectDocumentType(allowedTypes[position])
            publisher?.publish(DocTypeSelected(allowedTypes[position].description()))
        }
    }

    /**
     * Retry publishes the retry event and hands control back to the ViewModel. The optional manual
     * button opens the document-type picker rather than going straight to manual capture.
     */
    private fun showIdentifyFeedbackAlert(title: String, message: String, allowedTypes: ArrayList<DocumentType>, showManual: Boolean = false) {
        customAlertDialog = customAlertDialog?.build()
        customAlertDialog?.setTitle(title)
        customAlertDialog?.setMessage(message)
        var buttonText = getString(R.string.onboarding_doc_capturer_retry)
        customAlertDialog?.setPositiveButton(buttonText) {
            publisher?.publish(DocRecognitionRetried())
            documentCaptureViewModel.identifyRetryPressed()
        }
        if (showManual) {
            buttonText = getString(R.string.onboarding_doc_capturer_manual)
            customAlertDialog?.setNegativeButton(buttonText) {

                publisher?.publish(DocManualSelected())
                showSelectDocumentToManual(allowedTypes)
            }
        }
        customAlertDialog?.show()
    }

    /**
     * Builds a comma-separated, lower-cased list. For example, labels "Passport" and "ID card"
     * become "passport, id card". An empty list yields an empty string.
     */
    private fun getStringAllowedTypes(allowedTypes: ArrayList<DocumentType>): String {
        var message = ""
        val list = getAllowedTypes(allowedTypes)
        list.forEachIndexed { index, s ->
            message += if (index != list.lastIndex) "${s.lowercase()}, " else "${s.lowercase()}"
        }
        return message
    }

    /**
     * Keeps the input order, which showSelectDocumentToManual relies on to map a click back to its
     * type.
     */
    private fun getAllowedTypes(allowedTypes: ArrayList<DocumentType>): ArrayList<String> {
        val types = arrayListOf<String>()
        allowedTypes.forEach {
            types.add(InternationalizationUtils.documentTypeToAndroidString(this, it))
        }
        return types
    }

    private lateinit var capturedImageView: ImageView

    /**
     * Below API 23 only the overload that takes a Context exists, so the branch picks the right
     * call for the running version.
     */
    private fun setTextAppearance(context: Context, resid: Int, textView: TextView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(context, resid)
        } else {
            textView.setTextAppearance(resid)
        }
    }

    /**
     * The check image is half the canvas width square and centred on the guides rect. For example,
     * with a 1080 px canvas it is 540 px square and offset 270 px from the centre. The callback
     * fires after 2000 ms, well after the 1000 ms scale-in, whether or not the animation finished.
     * The no-argument Handler binds to the calling thread's looper; here that is the main thread,
     * because callers are observers.
     */
    private fun setCheckAnimation(anyDocumentViewConfig: AnyDocumentViewConfig, callback: () -> Unit) {
        val animationSize = (anyDocumentViewConfig.canvasSize.width * 0.5).toInt()
        imageViewCheckAnimation = ImageView(this)
        imageViewCheckAnimation.setImageDrawable(getDrawable(R.drawable.onboarding_check))
        imageViewCheckAnimation.x = (anyDocumentViewConfig.documentGuidesDisplayRect.exactCenterX() - (animationSize / 2).toFloat())
        imageViewCheckAnimation.y = (anyDocumentViewConfig.documentGuidesDisplayRect.exactCenterY() - (animationSize / 2).toFloat())
        imageViewCheckAnimation.visibility = View.VISIBLE

        val layoutParams = ViewGroup.LayoutParams(animationSize, animationSize)

        addContentView(imageViewCheckAnimation, layoutParams)
        // The check image is not removed here, so it stays in the content view after the callback.
        Handler().postDelayed({
            callback()
        }, 2000)

        val scaleAnimation = ScaleAnimation(
            0f, 1f, 0f, 1f, // Start and end values for the scaling
            Animation.RELATIVE_TO_PARENT, 0.5f, // Pivot point X (50% of the parent's width)
            Animation.RELATIVE_TO_PARENT, 0.43f // Pivot point Y (43% of the parent's height)
        )
        scaleAnimation.duration = 1000
        imageViewCheckAnimation.startAnimation(scaleAnimation)
    }

    /**
     * The shutter is sized from the canvas and told whether orientation buttons are shown. A press
     * publishes the manual-capture event and leaves the capture itself to the ViewModel.
     */
    private fun setManualCaptureButton(anyDocumentViewConfig: AnyDocumentViewConfig) {
        shutterButton = ShutterButton(
            this,
            UXSize(anyDocumentViewConfig.canvasSize.width, anyDocumentViewConfig.canvasSize.height),
            anyDocumentViewConfig.needsOrientationButtons
        )
        shutterButton.setOnClickListener {
            publisher?.publish(DocManualCaptured())
            documentCaptureViewModel.captureButtonPressed()
        }
    }

    private fun setFlashButton(canvasSize: Size, needsOrientationButtons: Boolean) {
        flashButton = Button(this)
        flashButton.visibility = View.VISIBLE

        val flashButtonWidth = (canvasSize.width * 0.08).toInt()
        val flashButtonHeight = (canvasSize.width * 0.08).toInt()
        val heightPercentage: Double = if ( needsOrientationButtons ) {
            0.89
        } else {
            0.80
        }
        val layoutParams = ViewGroup.LayoutParams(flashButtonWidth, flashButtonHeight)

        flashButton.x = (canvasSize.width * 0.78 - flashButtonWidth / 2).toFloat()
        flashButton.y = (canvasSize.height * heightPercentage - flashButtonHeight / 2).toFloat()

        addContentView(flashButton, layoutParams)

        flashButton.setOnClickListener {
        }
    }

    /**
     * The frame is decoded on the calling thread. The extra thread does nothing but post the view
     * work back to the UI thread. The photo fills the preview's size and shrinks to 93% in 150 ms,
     * freezing the shot over the live camera. Assigning capturedImageView here is what later lets
     * retry and the turn-document step remove it.
     */
    private fun showCapturedPhotoAnimation(frame: ByteArray, frameMetadata: FrameMetadata ) {
        val rotatedFrame = BitmapUtils.getBitmap(frame, frameMetadata)

        // Create an ImageView to display the captured photo
        capturedImageView = ImageView(this)
        capturedImageView.setImageBitmap(rotatedFrame)
        capturedImageView.visibility = ImageView.VISIBLE

        // Set the size of the ImageView
        val imageViewWidth = binding.cameraPreview.width
        val imageViewHeight = binding.cameraPreview.height

        // Add the ImageView on top of the camera preview
        val layoutParams = FrameLayout.LayoutParams(
            imageViewWidth,
            imageViewHeight,
            Gravity.CENTER
        )

        // Add and animate the captured photo on the UI thread
        val runnable = Runnable {
            runOnUiThread {
                binding.cameraPreview.addView(capturedImageView, layoutParams)
                binding.cameraPreview.bringChildToFront(capturedImageView)

                // Animate the ImageView to 93% of its size
                val scale = 0.93f
                val scaleAnimation = ScaleAnimation(
                    1f, scale, 1f, scale, // Start and end values for the scaling
                    Animation.RELATIVE_TO_PARENT, 0.5f, // Pivot point X
                    Animation.RELATIVE_TO_PARENT, 0.5f  // Pivot point Y
                )
                scaleAnimation.duration = 150
                capturedImageView.startAnimation(scaleAnimation)
            }
        }

        val thread = Thread(runnable)
        thread.start()
    }

    /**
     * Restores the live preview by removing the frozen photo, if one was ever shown, and hiding
     * the send and retry buttons.
     */
    private fun retryButtonAction() {
        findViewById<Button>(R.id.onboardingSendButton).visibility = View.INVISIBLE
        findViewById<Button>(R.id.onboardingRetryButton).visibility = View.INVISIBLE
        if (::capturedImageView.isInitialized)
            (findViewById<FrameLayout>(R.id.cameraPreview))?.removeView(capturedImageView)
    }

    /**
     * Buttons are half the canvas width wide and 13% of the width tall, centred horizontally. Send
     * sits at 83% and retry at 75% of the height. Example on 1080x2340: 540x140, x = 270, send y =
     * 1872.2, retry y = 1685. One LayoutParams object is shared by both buttons.
     */
    private fun setManualRetryAndSendButton(canvasSize: Size) {
        val buttonWidth = (canvasSize.width * 0.5).toInt()
        val buttonHeight = (canvasSize.width * 0.13).toInt()

        val sendButton = findViewById<Button>(R.id.onboardingSendButton)
        val retryButton = findViewById<Button>(R.id.onboardingRetryButton)
        sendButton.background = getDrawable(R.drawable.round_shape_trigger_button)
        retryButton.background = getDrawable(R.color.documentCaptureViewRetryButtonBackgroundColor)
        setTextAppearance(this, R.style.documentCaptureViewSendButtonTextAppearance, sendButton)
        sendButton.x =  (canvasSize.width * 0.5).toFloat() - (buttonWidth / 2).toFloat()
        sendButton.y = (canvasSize.height * 0.83).toFloat() - (buttonHeight / 2).toFloat()
        retryButton.x = (canvasSize.width * 0.5).toFloat() - (buttonWidth / 2).toFloat()
        retryButton.y = (canvasSize.height * 0.75).toFloat() - (buttonHeight / 2).toFloat()
        setTextAppearance(this, R.style.documentCaptureViewRetryButtonTextAppearance, retryButton)
        sendButton.text = getString(R.string.onboarding_doc_capturer_send_photo)
        retryButton.text= getString(R.string.onboarding_doc_capturer_retry_photo)

        // Hides both buttons and shows the spinner before sending, so the user cannot send twice
        // while the upload runs.
        sendButton.setOnClickListener {
            publisher?.publish(DocManualUploaded())
            sendButton.visibility = View.INVISIBLE
            retryButton.visibility = View.INVISIBLE
            findViewById<ProgressBar>(R.id.progressBarDocumentSendButton).visibility = View.VISIBLE
            documentCaptureViewModel.sendManualFrame()
        }

        // Drops the frozen photo and puts the ViewModel back into manual capture for a new shot.
        retryButton.setOnClickListener {
            publisher?.publish(DocManualRetried())
            retryButtonAction()
            documentCaptureViewModel.setManualCapture()
        }

        val layoutParams: android.view.ViewGroup.LayoutParams = sendButton.layoutParams
        layoutParams.width = buttonWidth
        layoutParams.height = buttonHeight
        sendButton.layoutParams = layoutParams
        retryButton.layoutParams = layoutParams

        FontUtil.setFontAppearance(sendButton, FontType.REGULAR)
        FontUtil.setFontAppearance(retryButton, FontType.REGULAR)

        sendButton.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
    }


    /**
     * true selects the mask's right state and false its wrong state. Nothing happens before the
     * mask exists.
     */
    private fun updatedMaskColor(faceCondition: Boolean) {
        if (faceCondition) {
            mUXDocumentMaskView?.let {
                it.setFaceMaskRight()
            }
        } else {
            mUXDocumentMaskView?.let {
                it.setFaceMaskWrong()
            }
        }
    }

    /**
     * Publishes the back event, then finishes without calling super and without setting a result
     * here.
     */
    override fun onBackPressed() {
        publisher?.publish(BackPressed(OnboardingScreen.DOC_RECOGNITION_CAPTURE.getString()))
        finish()
    }

    /**
     * Unlike the other alerts, the built dialog is not stored back into the field. The retry
     * button runs no action of its own. Cancel ends the activity with RESULT_CANCELED.
     */
    private fun showIdentifyError(title: String, message: String) {
        customAlertDialog?.build()?.setTitle(title)?.setMessage(message)?.
        setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)){
        }?.setNegativeButton(getString(android.R.string.cancel)) {
            setResult(RESULT_CANCELED)
            finish()
        }?.show()
    }

    /**
     * Freezes the captured photo, sets the mask to wrong and hides the shutter. The send and retry
     * buttons are laid out 100 ms later on the calling thread's looper.
     */
    private fun buttonCaptureAction(frame: ByteArray, frameMetadata: FrameMetadata, anyDocumentViewConfig: AnyDocumentViewConfig) {
        showCapturedPhotoAnimation(frame, frameMetadata)
        updatedMaskColor(false)
        shutterButton.visibility = View.INVISIBLE

        Handler().postDelayed({
            setManualRetryAndSendButton(anyDocumentViewConfig.canvasSize)
        }, 100)
    }
}
