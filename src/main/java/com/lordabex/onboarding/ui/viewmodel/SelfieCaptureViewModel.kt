/*
 * Connects a SelfieCaptureOrchestrator to the screen through LiveData: the orchestrator calls the
 * delegate methods, and each posts an event the UI observes. start must run first, because it
 * creates the orchestrator and stores the upload manager. Before that, manualCaptureButtonPressed
 * and restartSelfieCapture do nothing. Without Google Play Services, start switches both the UI
 * and the orchestrator to manual capture. An upload ends in processFinished or uploadAlertError,
 * and onCleared releases the orchestrator.
 */
package com.lordabex.onboarding.ui.viewmodel

import android.content.Context
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lordabex.onboarding.api.OnboardingError.SelfieLimitReachedError
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.client.OnboardingClient.Response
import com.lordabex.onboarding.di.SelfieCaptureOrchestrator
import com.lordabex.onboarding.di.SelfieCaptureOrchestratorDelegate
import com.lordabex.onboarding.di.UploadSelfieManager
import com.lordabex.onboarding.utils.isGooglePlayServicesAvailable

internal class SelfieCaptureViewModel : ViewModel(),
    SelfieCaptureOrchestratorDelegate {

    var onboardingClient: OnboardingClient? = null
    var uploadSelfieManager: UploadSelfieManager? = null
    private var captureOrchestrator: SelfieCaptureOrchestrator? = null
    val userFeedback = MutableLiveData<Pair<String, Boolean>>()
    val showAlertError = MutableLiveData<Pair<String, String>>()
    /**
     * These Void-typed LiveData carry no payload, so posting null only signals that the event
     * happened.
     */
    val uploadAlertError = MutableLiveData<Void>()
    val initCaptureUX = MutableLiveData<Void>()
    val showManualCapture = MutableLiveData<Void>()
    val uploadingVideoAnimation = MutableLiveData<Void>()
    val processFinished = MutableLiveData<Response>()

    fun start(
        context: Context,
        preview: FrameLayout,
        uploadSelfieManager: UploadSelfieManager
    ) {
        captureOrchestrator = SelfieCaptureOrchestrator(
            context,
            preview,
            uploadSelfieManager.onboardingClient,
            this
        )

        // The UI and the orchestrator are switched to manual capture together, so the screen and
        // the capture logic stay in the same mode.
        if (!isGooglePlayServicesAvailable(context)) {
            setManualCapture()
            captureOrchestrator?.setManualCapture()
        }

        this.uploadSelfieManager = uploadSelfieManager
    }

    fun manualCaptureButtonPressed() {
        // The state flag is set before the trigger, so the orchestrator sees manual mode when it
        // handles the trigger.
        captureOrchestrator?.selfieCaptureState?.setManualCaptureActivated(true)
        captureOrchestrator?.onManualTriggerActivated()
    }

    fun restartSelfieCapture() {
        captureOrchestrator?.restartSelfieCapture()
    }

    /**
     * [SelfieCaptureOrchestratorDelegate]
     */

    override fun onUserFeedback(text: String, value: Boolean) {
        // postValue can be called from any thread, but if several values are posted before the
        // main thread runs, only the last one is delivered.
        userFeedback.postValue(Pair(text, value))
    }

    override fun onError(title: String, message: String) = showAlertError.postValue(Pair(title, message))

    override fun onInitCamera() = initCaptureUX.postValue(null)

    override fun uploadSelfie(videoPath: String) {
        uploadingVideoAnimation.postValue(null)

        // Success and SelfieLimitReachedError both finish the flow with the response itself. Any
        // other failure only raises the upload alert. If uploadSelfieManager is null, nothing is
        // uploaded.
        uploadSelfieManager?.upload(videoPath) { response ->
            when (response) {
                is Response.Success -> processFinished.postValue(response)
                is Response.Failure -> when (response.error) {
                    is SelfieLimitReachedError -> processFinished.postValue(response)
                    else -> uploadAlertError.postValue(null)
                }
            }
        }
    }

    override fun setManualCapture() = showManualCapture.postValue(null)

    override fun onCleared() {
        super.onCleared()

        // Releases the orchestrator built in start once the ViewModel is destroyed.
        captureOrchestrator?.release()
    }
}
