/*
 * Runs the selfie capture screen: it reads its launch extras, then drives the whole UI from
 * LiveData emitted by SelfieCaptureViewModel, building the face mask overlay, showing feedback,
 * switching to an upload progress view, offering error dialogs and finally returning a result.
 * onCreate must run first because it parses the extras and registers every observer. onResume then
 * starts the view model with the camera preview and a fresh UploadSelfieManager on each resume.
 * The activity finishes through either the processFinished observer or cancelSelfieCapture, and
 * onboardingCommands decides the shape of the returned result.
 */
package com.lordabex.onboarding.ui.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import com.lordabex.onboarding.config.stringToTypeSelfieProcess
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.data.CredentialsType
import com.lordabex.onboarding.databinding.ActivitySelfieCapturerBinding
import com.lordabex.onboarding.di.IntentResponseHelper
import com.lordabex.onboarding.di.OnboardingScreen
import com.lordabex.onboarding.di.UploadSelfieManager
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.selfiecapture.action.SelfieManualCaptured
import com.lordabex.onboarding.events.new_.selfiecapture.debug.SelfieVideoSent
import com.lordabex.onboarding.events.new_.selfiecapture.screen.SelfieCapture
import com.lordabex.onboarding.ui.components.ShutterButton
import com.lordabex.onboarding.ui.viewmodel.SelfieCaptureViewModel
import com.lordabex.onboarding.utils.CustomAlertDialog
import com.lordabex.onboarding.utils.FontType
import com.lordabex.onboarding.utils.FontUtil
import com.lordabex.onboarding.utils.getColorWithAlpha
import com.lordabex.onboarding.utils.getOnboardingFontTheme
import com.lordabex.onboarding.ux.UXSelfieMaskView
import com.lordabex.onboarding.ux.UXSize
import com.google.gson.Gson

class SelfieCapturerActivity : AppCompatActivity() {

  internal lateinit var binding: ActivitySelfieCapturerBinding

  /**
   * Stays null until initCaptureUX fires, so feedback that arrives earlier only updates the text
   * because every caller goes through ?.
   */
  internal var mUXSelfieMaskView: UXSelfieMaskView? = null
  /**
   * When true, a cancel returns RESULT_OK carrying OnboardingCommandResult.Cancel instead of
   * RESULT_CANCELED; it is also handed to IntentResponseHelper when the process finishes.
   */
  private var onboardingCommands = false
  var clientConfig: ClientConfig? = null
  var onboardingClient: OnboardingClient? = null
  /**
   * Set in onCreate from a required extra and read in onResume to build the upload manager.
   */
  private lateinit var typeSelfieProcess: TypeSelfieProcess
  private var publisher: IEventPublisher? = null


  // UX elements
  var customAlertDialog: CustomAlertDialog? = CustomAlertDialog(this)


  /**
   * Scoped to this activity through viewModels(), so it outlives configuration changes while the
   * observers below are registered again each onCreate.
   */
  internal val selfieCaptureViewModel: SelfieCaptureViewModel by viewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivitySelfieCapturerBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // Keeps the display awake for as long as this window is showing the camera preview.
    this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // INI
    onboardingClient = intent.getParcelableExtra<OnboardingClient>("client")!!
    // Defaults to false when the caller does not pass the flag.
    onboardingCommands = intent.getBooleanExtra("onboardingCommands", false)
    // Gson returns null for a null JSON string, so a missing extra leaves clientConfig null;
    // initPoweredBy tolerates this through ?.
    clientConfig = Gson().fromJson(
      intent.getStringExtra("clientConfig"),
      ClientConfig::class.java
    )
    // The !! throws if the caller omits this extra, so it is a precondition for launching the
    // screen.
    typeSelfieProcess = intent.getStringExtra("typeSelfieProcess")!!.stringToTypeSelfieProcess()
    publisher = EventPublisher.getInstance()

    // SUBSCRIPTIONS
    selfieCaptureViewModel.userFeedback.observe(this) { (feedbackText, showFace) ->
      binding.textViewFeedback.text = feedbackText
      // showFace drives the mask colour, and the call is a no-op until the mask view exists.
      this.mUXSelfieMaskView?.setFaceMaskColor(showFace)
    }

    // The mask is built first so that later feedback updates have a view to recolour.
    selfieCaptureViewModel.initCaptureUX.observe(this) {
      this.initializeSelfieMaskView()
      this.initFeedbackTextView()
      this.initPoweredBy()
    }

    selfieCaptureViewModel.showManualCapture.observe(this) {
      setManualCapture()
    }

    // The result is always RESULT_OK here, and IntentResponseHelper shapes the payload from the
    // response.
    selfieCaptureViewModel.processFinished.observe(this) { response ->
      setResult(Activity.RESULT_OK, IntentResponseHelper().get(onboardingCommands, response))
      finish()
    }

    // Switches to the uploading state by hiding the feedback and mask and showing the progress
    // layout; the retry button at 135 reverses exactly these steps.
    selfieCaptureViewModel.uploadingVideoAnimation.observe(this) {
      publisher?.publish(SelfieVideoSent())
      binding.textViewFeedback.visibility = View.INVISIBLE
      mUXSelfieMaskView?.hideMaskAndShowBackgroundColor()
      binding.progressBarSelfieCaptureLayout.visibility = View.VISIBLE
      setTextAppearance(this, R.style.selfieProgressBarTextAppearance, binding.progressBarText)
      binding.progressBarSelfieCaptureLayout.bringToFront()
      binding.captureSubtitle.text = ""
    }

    // The pair carries the title first and the message second, and the dialog's only button
    // cancels the capture.
    this.selfieCaptureViewModel.showAlertError.observe(this) {
      val cancelString = getString(android.R.string.cancel)
      customAlertDialog?.build()
        ?.setTitle(it.first)
        ?.setMessage(it.second)
        ?.setNegativeButton(cancelString) {
          cancelSelfieCapture()
        }
        ?.show()
    }

    // Raised on an upload failure; the user can dismiss, which cancels, or retry.
    this.selfieCaptureViewModel.uploadAlertError.observe(this) {
      binding.captureSubtitle.text = ""
      val titleCustomPopup = getString(R.string.onboarding_selfie_capturer_title_insufficient_faces)
      val subtitleCustomPopup = getString(R.string.onboarding_selfie_capturer_subtitle_insufficient_faces)
      val cancelString = getString(R.string.onboarding_doc_capturer_dismiss)
      val retryString = getString(R.string.onboarding_doc_capturer_retry)
      customAlertDialog?.build()
        ?.setTitle(titleCustomPopup)
        ?.setMessage(subtitleCustomPopup)
        ?.setNegativeButton(cancelString) {
          cancelSelfieCapture()
        }
        ?.setPositiveButton(retryString) {
          // The capture is restarted before the hidden capture UI is restored, which undoes the
          // uploading state set at 101.
          selfieCaptureViewModel.restartSelfieCapture()
          binding.textViewFeedback.visibility = View.VISIBLE
          mUXSelfieMaskView?.hideBackgroundColorAndShowMask()
          binding.progressBarSelfieCaptureLayout.visibility = View.INVISIBLE
        }
        ?.show()
    }

    FontUtil.setFontTheme(getOnboardingFontTheme(this))
  }

  override fun onStart() {
    super.onStart()
    // Runs on every onStart, so returning from the background publishes the screen event again.
    publisher?.publish(SelfieCapture())
  }

  private fun initializeSelfieMaskView() {
    mUXSelfieMaskView = UXSelfieMaskView(this, 1.1f, binding)
    val backgroundColor = resources.getColor(R.color.captureViewBackgroundColor)
    mUXSelfieMaskView!!.setBackgroundMaskColor(
      backgroundColor.getColorWithAlpha(180)
    )
  }

  @Suppress("DEPRECATION")
  private fun initFeedbackTextView() {
    setTextAppearance(this, R.style.selfieCaptureViewTitleTextAppearance, binding.captureTitle)

    FontUtil.setFontAppearance(
      binding.captureTitle,
      FontType.BOLD
    )
    setTextAppearance(
      this, R.style.selfieCaptureViewSubtitleTextAppearance,
      binding.captureSubtitle
    )
    FontUtil.setFontAppearance(
      binding.captureSubtitle,
      FontType.REGULAR
    )

    // Both dimensions come from the screen width, giving a square box that is 30% of the width
    // wide. For example, on a 1080x2340 screen the box is 324x324 and is placed at x=540-162=378,
    // y=1170-162=1008, which centres it.
    val metrics = DisplayMetrics()
    val scaledWidth: Int
    val scaledHeight: Int
    this.windowManager.defaultDisplay.getMetrics(metrics)
    scaledWidth = (0.3 * metrics.widthPixels).toInt()
    scaledHeight = (0.3 * metrics.widthPixels).toInt()

    binding.textViewFeedback.gravity = Gravity.CENTER
    binding.textViewFeedback.textSize = 16f
    binding.textViewFeedback.setTextColor(Color.WHITE)
    binding.textViewFeedback.setShadowLayer(0.05f, -2.0f, 2.0f, Color.BLACK)
    binding.textViewFeedback.textAlignment = View.TEXT_ALIGNMENT_CENTER
    binding.textViewFeedback.x = (metrics.widthPixels / 2 - scaledWidth / 2).toFloat()
    binding.textViewFeedback.y = (metrics.heightPixels / 2 - scaledHeight / 2).toFloat()
    binding.textViewFeedback.text = getString(R.string.onboarding_selfie_capturer_center_face)

    // If layoutParams is null, the !! throws and the exception is swallowed, so the view keeps its
    // layout size while the position set above still applies.
    try {
      val params = binding.textViewFeedback.layoutParams
      params!!.width = scaledWidth
      params.height = scaledHeight
      binding.textViewFeedback.layoutParams = params
    } catch (ignored: Exception) {
    }

    FontUtil.setFontAppearance(
      binding.textViewFeedback,
      FontType.REGULAR
    )
  }

  private fun initPoweredBy() {
    // A white_label feature hides the powered-by image entirely.
    if (clientConfig?.hasFeature("white_label") == true) {
      binding.ivAlicePowered.visibility = View.INVISIBLE
    }
    // This check is independent of the one above, so the image may be swapped for the test warning
    // even when it is already invisible.
    if (clientConfig?.credentialsType == CredentialsType.DEVELOPMENT || clientConfig?.credentialsType == CredentialsType.TRIAL) {
      binding.ivAlicePowered.setImageResource(R.drawable.powered_by_alice_test_warning)
    }
  }

  internal fun cancelSelfieCapture() {
    // Callers using onboarding commands expect RESULT_OK with a Cancel payload rather than a
    // cancelled result code.
    if (onboardingCommands) {
      val resultIntent = Intent()
      resultIntent.putExtra(
        "onboardingCommandResult",
        OnboardingCommandResult.Cancel()
      )
      setResult(Activity.RESULT_OK, resultIntent)
    } else {
      setResult(Activity.RESULT_CANCELED)
    }
    finish()
  }

  override fun onBackPressed() {
    // This prevents a second back press during finishing from publishing the event again and
    // resetting the result.
    if (isFinishing) return
    publisher?.publish(BackPressed(OnboardingScreen.SELFIE_CAPTURE.string))
    cancelSelfieCapture()
  }

  override fun onResume() {
    super.onResume()
    // A new manager is built on each resume; onboardingClient must be set, which onCreate
    // guarantees or else throws.
    val selfieManager = UploadSelfieManager(onboardingClient!!, typeSelfieProcess)
    this.selfieCaptureViewModel.start(this, binding.cameraPreview, selfieManager)
  }

  private fun setManualCapture() {
    val metrics = DisplayMetrics()
    this.windowManager.defaultDisplay.getMetrics(metrics)
    val capturerSize = UXSize(metrics.widthPixels, metrics.heightPixels)
    val btnCapture = ShutterButton(this, capturerSize)
    // The click hides the button before notifying the view model, so repeated taps cannot trigger
    // another manual capture.
    btnCapture.setOnClickListener {
      publisher?.publish(SelfieManualCaptured())
      btnCapture.visibility = View.INVISIBLE
      this.selfieCaptureViewModel.manualCaptureButtonPressed()
    }
    btnCapture.visibility = View.VISIBLE
    // The powered-by image is hidden whenever the manual shutter is offered.
    binding.ivAlicePowered.visibility = View.INVISIBLE
  }

  @Suppress("DEPRECATION")
  private fun setTextAppearance(context: Context, resourceId: Int, textView: TextView) {
    // Before API 23 only the Context-taking overload exists; from API 23 onward the
    // single-argument form is used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      textView.setTextAppearance(context, resourceId)
    } else {
      textView.setTextAppearance(resourceId)
    }
  }
}
