/*
 * Gives typed access to the views of four activity layouts. Each binding inflates its layout with
 * no parent and looks up every view once in its constructor, so callers read fields instead of
 * searching the view tree again.
 */
package com.lordabex.onboarding.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.lordabex.onboarding.R

// View bindings of the layouts that the activities bind, in the shape view binding generates.

class ActivityTestBinding private constructor(val root: View) {
    companion object {
        /**
         * Only the root is exposed; none of the layout's children are looked up.
         */
        fun inflate(inflater: LayoutInflater) = ActivityTestBinding(inflater.inflate(R.layout.activity_test, null, false))
    }
}

class ActivitySelfieCapturerBinding private constructor(val root: View) {
    /**
     * The lookups run during construction, so the layout must hold every one of these ids with a
     * view of the declared type.
     */
    val cameraPreview: FrameLayout = root.findViewById(R.id.cameraPreview)
    val textViewFeedback: TextView = root.findViewById(R.id.textViewFeedback)
    val captureTitle: TextView = root.findViewById(R.id.captureTitle)
    val captureSubtitle: TextView = root.findViewById(R.id.captureSubtitle)
    val progressBarSelfieCaptureLayout: View = root.findViewById(R.id.progressBarSelfieCaptureLayout)
    val progressBarText: TextView = root.findViewById(R.id.progressBarText)
    val ivAlicePowered: ImageView = root.findViewById(R.id.iv_alice_powered)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySelfieCapturerBinding(inflater.inflate(R.layout.activity_selfie_capturer, null, false))
    }
}

class ActivitySelfieWithChallengeCapturerBinding private constructor(val root: View) {
    /**
     * Has the same shape as the selfie binding, without the subtitle and the progress text.
     */
    val cameraPreview: FrameLayout = root.findViewById(R.id.cameraPreview)
    val textViewFeedback: TextView = root.findViewById(R.id.textViewFeedback)
    val captureTitle: TextView = root.findViewById(R.id.captureTitle)
    val progressBarSelfieCaptureLayout: View = root.findViewById(R.id.progressBarSelfieCaptureLayout)
    val ivAlicePowered: ImageView = root.findViewById(R.id.iv_alice_powered)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySelfieWithChallengeCapturerBinding(inflater.inflate(R.layout.activity_selfie_with_challenge_capturer, null, false))
    }
}

class ActivityCaptureAnyDocumentBinding private constructor(val root: View) {
    /**
     * Like the other bindings, every field is resolved once here and keeps pointing at the same
     * view for the life of the binding.
     */
    val cameraPreview: FrameLayout = root.findViewById(R.id.cameraPreview)
    val animationView: LottieAnimationView = root.findViewById(R.id.animationView)
    val layoutGuidesOrientationIcons: ConstraintLayout = root.findViewById(R.id.layoutGuidesOrientationIcons)
    val gradientTopView: ConstraintLayout = root.findViewById(R.id.gradientTopView)
    val titleDocumentCapturer: TextView = root.findViewById(R.id.title_document_capturer)
    val subtitleDocumentCapturer: TextView = root.findViewById(R.id.subtitle_document_capturer)
    val countryDocumentCapturer: TextView = root.findViewById(R.id.country_document_capturer)
    val ivAlicePowered: ImageView = root.findViewById(R.id.iv_alice_powered)
    val bottomInfoText: TextView = root.findViewById(R.id.bottom_info_text)
    val progressBarDocumentSendButton: ProgressBar = root.findViewById(R.id.progressBarDocumentSendButton)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityCaptureAnyDocumentBinding(inflater.inflate(R.layout.activity_capture_any_document, null, false))
    }
}
