/*
 * Runs a camera capture in which the user takes a selfie and then shows a document, and returns
 * the outcome to the calling activity. onCreate reads the client, the commands flag and the config
 * from the intent, then subscribes to the view model's LiveData. onResume starts the view model,
 * which drives the screen through those events: the setup event, recoloring of the face and
 * document masks, the switch from the selfie mask to the document mask, an upload progress layer,
 * and a final result or an error dialog. Both mask views stay null until their events arrive, so
 * every observer reaches them with safe calls.
 */
package com.lordabex.onboarding.ui.view

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.config.TypeSelfieProcess
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.data.CredentialsType
import com.lordabex.onboarding.data.PercentageRect
import com.lordabex.onboarding.databinding.ActivitySelfieWithChallengeCapturerBinding
import com.lordabex.onboarding.di.IntentResponseHelper
import com.lordabex.onboarding.di.OnboardingScreen
import com.lordabex.onboarding.di.UploadSelfieManager
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.selfiechallenge.screen.SelfieChallengeCapture
import com.lordabex.onboarding.ui.viewmodel.SelfieWithChallengeCaptureViewModel
import com.lordabex.onboarding.utils.CustomAlertDialog
import com.lordabex.onboarding.utils.FontType
import com.lordabex.onboarding.utils.FontUtil
import com.lordabex.onboarding.utils.getColorWithAlpha
import com.lordabex.onboarding.utils.getOnboardingFontTheme
import com.lordabex.onboarding.ux.UXDocumentChallengeMaskView
import com.lordabex.onboarding.ux.UXSelfieWithChallengeMaskView
import com.lordabex.onboarding.ux.UXSize
import com.google.gson.Gson

class SelfieWithChallengeCapturerActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySelfieWithChallengeCapturerBinding
    var clientConfig: ClientConfig? = null
    var onboardingClient: OnboardingClient? = null
    /**
     * Picks the result format in cancelCapture and is passed to IntentResponseHelper when the
     * process finishes.
     */
    private var onboardingCommands = false
    private var publisher: IEventPublisher? = null
    private var uxSelfieWithChallengeMaskView: UXSelfieWithChallengeMaskView? = null
    private var uxDocumentChallengeMaskView: UXDocumentChallengeMaskView? = null
    /**
     * Nothing in this class reassigns this value, so every UploadSelfieManager built in onResume
     * gets the document-challenge process type.
     */
    private var typeSelfieProcess: TypeSelfieProcess =
        TypeSelfieProcess.ADD_SELFIE_WITH_DOC_CHALLENGE
    var customAlertDialog: CustomAlertDialog? = null
    /**
     * Replaced with the real screen metrics at the end of onCreate. The layout methods run from
     * LiveData observers, which fire only once the activity is started, so they always see the
     * real width and height.
     */
    private var displayMetrics = DisplayMetrics()
    private val viewModel by viewModels<SelfieWithChallengeCaptureViewModel>()

    init {
        customAlertDialog = CustomAlertDialog(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        binding = ActivitySelfieWithChallengeCapturerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The !! throws if the "client" extra is missing, so callers must always supply it.
        onboardingClient = intent.getParcelableExtra<OnboardingClient>("client")!!
        onboardingCommands = intent.getBooleanExtra("onboardingCommands", false)
        // If the "clientConfig" extra is absent, Gson returns null. initPoweredBy then treats the
        // config as non-production.
        clientConfig = Gson().fromJson(intent.getStringExtra("clientConfig"), ClientConfig::class.java)
        publisher = EventPublisher.instance

        // All observers are registered here, before onResume calls viewModel.start, so no event
        // the view model emits is missed.
        viewModel.initCaptureUX.observe(this) {
            initializeSelfieMaskView()
            initSelfieFeedbackTextView()
            initPoweredBy()
        }

        viewModel.selfieFeedback.observe(this) {
            binding.textViewFeedback.text = it.first
            uxSelfieWithChallengeMaskView?.setFaceMaskColor(it.second)
        }

        viewModel.docFeedback.observe(this) {
            uxDocumentChallengeMaskView?.setDocMaskColor(it)
        }

        // The pair carries the capture image size and the document area as fractions of that
        // image. initDocumentMaskView converts them to screen pixels.
        viewModel.hideSelfieMaskAndShowDoc.observe(this) {
            val captureViewSize = it.first
            val percentageDocumentRect = it.second

            binding.textViewFeedback.visibility = View.INVISIBLE
            uxSelfieWithChallengeMaskView?.hideMask()
            initDocumentMaskView(captureViewSize, percentageDocumentRect)
        }

        viewModel.uploadingVideoAnimation.observe(this) {
            binding.textViewFeedback.visibility = View.INVISIBLE
            uxDocumentChallengeMaskView?.hide()
            uxSelfieWithChallengeMaskView?.hideMaskAndShowBackgroundColor()
            with(binding) {
                progressBarSelfieCaptureLayout.visibility = View.VISIBLE
                progressBarSelfieCaptureLayout.bringToFront()
            }
        }

        // The result code is always RESULT_OK here. The helper builds the payload from the view
        // model's value, and the onboardingCommands flag decides its form.
        viewModel.processFinished.observe(this) {
            setResult(Activity.RESULT_OK, IntentResponseHelper().get(onboardingCommands, it))
            finish()
        }

        // Dismissing either error dialog through its button ends the capture with the same result
        // as a cancel.
        viewModel.showAlertError.observe(this) {
            customAlertDialog?.build()
                ?.setTitle(it.first)
                ?.setMessage(it.second)
                ?.setNegativeButton(getString(android.R.string.cancel)) { cancelCapture() }
                ?.show()
        }

        viewModel.uploadAlertError.observe(this) {
            customAlertDialog?.build()
                ?.setTitle(getString(R.string.onboarding_selfie_capturer_title_insufficient_faces))
                ?.setMessage(getString(R.string.onboarding_selfie_capturer_subtitle_insufficient_faces))
                ?.setNegativeButton(getString(R.string.onboarding_doc_capturer_dismiss)){ cancelCapture() }
                ?.show()
        }

        displayMetrics = resources.displayMetrics
        FontUtil.setFontTheme(getOnboardingFontTheme(this))
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the screen event is published again each time the activity
        // returns from the background.
        publisher?.publish(SelfieChallengeCapture())
    }

    private fun initializeSelfieMaskView() {
        uxSelfieWithChallengeMaskView =
            UXSelfieWithChallengeMaskView(this, 1.1f, binding)
        val backgroundColor = resources.getColor(R.color.captureViewBackgroundColor)
        // The background color is set here but hidden on the next line, so the capture begins with
        // only the mask showing.
        uxSelfieWithChallengeMaskView!!.setBackgroundMaskColor(getColorWithAlpha(backgroundColor, 180))
        uxSelfieWithChallengeMaskView!!.mUXMaskView.hideBackgroundMaskColor()
    }

    private fun initSelfieFeedbackTextView() {

        setTextAppearance(this, R.style.selfieCaptureViewTitleTextAppearance, binding.captureTitle)
        FontUtil.setFontAppearance(binding.captureTitle, FontType.BOLD)

        // Both sides come from the screen width, so the box is square. On a 1080×2340 screen it is
        // 324 px, placed at x = 540 − 162 = 378 and y = 1170 − 162 = 1008, which centers it.
        val feedbackTextWidth = (displayMetrics.widthPixels * 0.3).toInt()
        val feedbackTextHeight = (displayMetrics.widthPixels * 0.3).toInt()

        binding.textViewFeedback.gravity = Gravity.CENTER
        binding.textViewFeedback.textSize = 16.0f
        binding.textViewFeedback.setTextColor(Color.WHITE)
        binding.textViewFeedback.setShadowLayer(0.05f, -2f, 2f, Color.BLACK)
        binding.textViewFeedback.textAlignment = View.TEXT_ALIGNMENT_CENTER
        binding.textViewFeedback.x = (displayMetrics.widthPixels / 2 - feedbackTextWidth / 2).toFloat()
        binding.textViewFeedback.y = (displayMetrics.heightPixels / 2 - feedbackTextHeight / 2).toFloat()
        binding.textViewFeedback.text = getString(R.string.onboarding_selfie_capturer_center_face)

        // If the view has no layout params yet, the exception is swallowed. The view keeps its
        // size from the layout file but still gets the position set above.
        try {
            val params = binding.textViewFeedback.layoutParams
            params.width = feedbackTextWidth
            params.height = feedbackTextHeight
            binding.textViewFeedback.layoutParams = params
        }catch (ex:Exception){
            //Nothing to do
        }

        FontUtil.setFontAppearance(binding.textViewFeedback, FontType.REGULAR)

    }

    private fun initPoweredBy() {
        // These checks are independent. A white-label, non-production config both hides the
        // powered-by image and swaps its drawable, and a null config gets the test-warning image.
        if (clientConfig?.hasFeature("white_label") == true) {
            binding.ivAlicePowered.visibility = View.INVISIBLE
        }
        if (clientConfig?.credentialsType != CredentialsType.PRODUCTION) {
            binding.ivAlicePowered.setImageResource(R.drawable.powered_by_alice_test_warning)
        }
    }

    private fun initDocumentMaskView(
        imageResolution: UXSize,
        pctgDocumentRect: PercentageRect
    ) {
        // The rect is in image pixels. The height, like the width, is a share of the image width,
        // so the mask keeps a card's 0.64 aspect ratio (0.3328 = 0.52 * 0.64).
        val rect = Rect(
            (pctgDocumentRect.x * imageResolution.width).toInt(),
            (pctgDocumentRect.y * imageResolution.height).toInt(),
            (pctgDocumentRect.x * imageResolution.width + pctgDocumentRect.width * imageResolution.width).toInt(),
            (pctgDocumentRect.y * imageResolution.height + pctgDocumentRect.height * imageResolution.width).toInt()
        )

        // Horizontal edges are mapped with the screen width instead of the image width. The
        // vertical edges are copied from the image rect and are corrected below only when the
        // heights differ.
        val rotatedRect = Rect (
            (pctgDocumentRect.x * displayMetrics.widthPixels).toInt(),
            rect.top,
            (pctgDocumentRect.x * displayMetrics.widthPixels + pctgDocumentRect.width * displayMetrics.widthPixels).toInt (),
            rect.bottom
        )

        // For a 720×1280 image on a 1080×2340 screen, ratio = 1.778 and scale = 1080 × 1.778 /
        // 1280 = 1.5. This equals the screen width divided by the image width.
        val ratio = imageResolution.height.toFloat() / imageResolution.width
        val scale = displayMetrics.widthPixels * ratio / imageResolution.height

        if (displayMetrics.heightPixels != imageResolution.height){
            // The margin centers the scaled image vertically. In the example, (2340 − 1920) / 2 =
            // 210, so an image top of 384 maps to 384 × 1.5 + 210 = 786.
            val margin = (displayMetrics.heightPixels -(displayMetrics.widthPixels * ratio))/2
            rotatedRect.top =  (rect.top * scale + margin).toInt()
            rotatedRect.bottom = (rect.bottom * scale + margin).toInt()
        }

        uxDocumentChallengeMaskView = UXDocumentChallengeMaskView(this, rotatedRect)
    }

    /**
     * In commands mode a cancel is reported as RESULT_OK carrying a Cancel result. Otherwise it is
     * reported as RESULT_CANCELED.
     */
    private fun cancelCapture(){
        if (onboardingCommands) {
            val onboardingCommandsResultIntent = Intent().apply {
                putExtra("onboardingCommandResult", OnboardingCommandResult.Cancel())
            }
            setResult(RESULT_OK, onboardingCommandsResultIntent)
        }else{
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    override fun onBackPressed() {
        // Skipping a repeat press while the activity is already finishing avoids publishing the
        // BackPressed event twice. No result is set, so the caller gets Android's default
        // RESULT_CANCELED unless a result was set earlier.
        if (isFinishing) {
            return
        }
        publisher?.publish(BackPressed(OnboardingScreen.SELFIE_CHALLENGE_CAPTURE.getString()))
        finish()
    }

    override fun onResume() {
        super.onResume()
        // A new upload manager is built and start is called on every resume, so the view model
        // receives a fresh manager each time the screen comes back.
        val uploadSelfieManager = UploadSelfieManager(onboardingClient!!, typeSelfieProcess)
        val cameraPreview = binding.cameraPreview
        viewModel.start(this, cameraPreview, uploadSelfieManager)
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun setTextAppearance(context: Context, textAppearance: Int, textView: TextView) {
        // Below API M only the deprecated two-argument overload exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(context, textAppearance)
        } else {
            textView.setTextAppearance(textAppearance)
        }
    }
}
