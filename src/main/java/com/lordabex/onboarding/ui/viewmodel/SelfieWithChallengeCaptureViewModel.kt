/*
 * Connects the selfie-with-document capture flow to the screen. start creates a
 * SelfieWithChallengeCaptureOrchestrator with this view model as its delegate, and each delegate
 * callback becomes a postValue on a LiveData that the UI observes. The document challenge comes in
 * two steps: getDocumentChallenge fetches a challenge number and maps it to a rectangle, and
 * setDocumentChallenge later shows that rectangle. uploadSelfie ends in processFinished or
 * uploadAlertError. start must run before any callback, because context, the client and the
 * orchestrator are set there.
 */
package com.lordabex.onboarding.ui.viewmodel

import android.content.Context
import android.widget.FrameLayout

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lordabex.onboarding.R
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.data.PercentageRect
import com.lordabex.onboarding.di.SelfieWithChallengeCaptureOrchestrator
import com.lordabex.onboarding.di.SelfieWithChallengeCaptureOrchestratorDelegate
import com.lordabex.onboarding.di.UploadSelfieManager
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.new_.selfiechallenge.debug.SelfieChallengeStarted
import com.lordabex.onboarding.utils.isGooglePlayServicesAvailable
import com.lordabex.onboarding.ux.UXSize

import org.json.JSONObject

class SelfieWithChallengeCaptureViewModel: ViewModel(), SelfieWithChallengeCaptureOrchestratorDelegate{

    private var captureOrchestrator: SelfieWithChallengeCaptureOrchestrator? = null
    private var publisher: IEventPublisher? = null

    var uploadSelfieManager: UploadSelfieManager? = null
    var onboardingClient: OnboardingClient? = null

    var context: Context? = null

    /**
     * postValue is used throughout so that callbacks arriving off the main thread can still update
     * these. The Void streams only ever carry null and act as triggers.
     */
    val selfieFeedback = MutableLiveData<Pair<String, Boolean>>()
    val docFeedback = MutableLiveData<Boolean>()
    val showAlertError = MutableLiveData<Pair<String, String>>()
    val uploadAlertError = MutableLiveData<Void>()
    val initCaptureUX = MutableLiveData<Void>()
    val hideSelfieMaskAndShowDoc = MutableLiveData<Pair<UXSize, PercentageRect>>()
    val uploadingVideoAnimation = MutableLiveData<Void>()
    val processFinished = MutableLiveData<OnboardingClient.Response>()

    /**
     * Stays null until a challenge response succeeds, and setDocumentChallenge treats null as an
     * error.
     */
    var documentRect: PercentageRect? = null

    fun start(context: Context, preview: FrameLayout, uploadSelfieManager: UploadSelfieManager) {
        this.uploadSelfieManager = uploadSelfieManager
        onboardingClient = uploadSelfieManager.onboardingClient
        this.context = context
        publisher = EventPublisher.instance
        captureOrchestrator = SelfieWithChallengeCaptureOrchestrator(
                context,
                uploadSelfieManager.onboardingClient,
                preview,
                this
        )

        isGooglePlayServicesAvailable(context)
    }
    /**
     * Places the document frame as fractions of the image, with a fixed size of width 0.52 and
     * height 0.52 × 0.64 = 0.3328. For example, 1 gives origin (0.04, 0.12), 6 keeps the default
     * (0.45, 0.65), and any number outside 1–6 gives (0.04, 0.01).
     */
    private fun getDocumentRectFromChallenge(challenge: Int): PercentageRect {
        var xOrigin = 0.45f
        var yOrigin = 0.65f
        when  (challenge) {
            1 -> {
                xOrigin = 0.04f
                yOrigin = 0.12f
            }
            2 -> {
                xOrigin = 0.25f
                yOrigin = 0.12f
            }
            3 -> yOrigin = 0.12f
            4 -> xOrigin = 0.04f
            5 -> xOrigin = 0.25f
            6 -> {}
            else -> {
                xOrigin = 0.04f
                yOrigin = 0.01f
            }
        }
        val width = 0.52f
        val height = width * 0.64f
        return PercentageRect(xOrigin, yOrigin, width, height)
    }

    // SelfieWithChallengeCaptureOrchestratorDelegate
    override var challenge: Int? = null
    override fun onSelfieFeedback(text: String, value: Boolean) {
        selfieFeedback.postValue(Pair(text, value))
    }
    override fun onDocFeedback(value: Boolean) {
        docFeedback.postValue(value)
    }
    override fun onError(title: String, message: String) {
        showAlertError.postValue(Pair(title, message))
    }
    override fun onInitCamera() {
        initCaptureUX.postValue(null)
    }

    /**
     * If the challenge request has not yet succeeded, a technical error alert is posted. Otherwise
     * the start event is published and the rect is sent to the UI with the image resolution.
     */
    override fun setDocumentChallenge(imageResolution: UXSize) {
        if (documentRect == null) {
            showAlertError.postValue(Pair(context!!.getString(R.string.onboarding_error_title_technical), context!!.getString(R.string.onboarding_error_subtitle_technical)))
        } else {
            publisher?.publish(SelfieChallengeStarted(challenge!!))
            hideSelfieMaskAndShowDoc.postValue(Pair(imageResolution, documentRect!!))
        }
    }

    override fun getDocumentChallenge() {
        onboardingClient!!.getDocumentChallenge { response ->
            if (response is OnboardingClient.Response.Success) {
                // If the body has no integer "challenge" field, getInt throws.
                val jsonBody = JSONObject(response.message.content)
                challenge = jsonBody.getInt("challenge")
                documentRect = getDocumentRectFromChallenge(challenge!!)
                // The orchestrator receives the same rect that setDocumentChallenge later posts to
                // the UI.
                captureOrchestrator?.setDocumentRect(documentRect!!)
            } else if (response is OnboardingClient.Response.Failure) {
                uploadAlertError.postValue(null)
            }
        }
    }

    override fun uploadSelfie(videoPath: String, start: Int, duration: Int) {
        uploadingVideoAnimation.postValue(null)
        uploadSelfieManager?.upload(videoPath, start, duration) { response ->
            if (response is OnboardingClient.Response.Success) {
                processFinished.postValue(response)
            } else if (response is OnboardingClient.Response.Failure) {
                uploadAlertError.postValue(null)
            }
        }
    }

    //Life cycle
    override fun onCleared() {
        super.onCleared()
        captureOrchestrator?.release()
    }
}
