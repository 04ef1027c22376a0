/*
 * Sends a recorded selfie video file to the onboarding client, choosing the call by the process
 * the manager was built with. An AUTHENTICATE manager authenticates with the file. Every other
 * process, and every challenge video, goes to addSelfie, and only the second overload passes
 * challenge timings.
 */
package com.lordabex.onboarding.di

import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.config.TypeSelfieProcess
import java.io.File

/** Uploads a recorded selfie video for the process it was made for. */
class UploadSelfieManager(val onboardingClient: OnboardingClient, private val typeSelfieProcess: TypeSelfieProcess) {

    fun upload(videoPath: String, callback: (OnboardingClient.Response) -> Unit) = when (typeSelfieProcess) {
        TypeSelfieProcess.AUTHENTICATE -> onboardingClient.authenticate(File(videoPath), callback)
        else -> onboardingClient.addSelfie(File(videoPath), null, null, callback)
    }

    /** Uploads a challenge video; the document challenge starts at [start] ms and lasts [duration] ms. */
    fun upload(videoPath: String, start: Int, duration: Int, callback: (OnboardingClient.Response) -> Unit) =
        onboardingClient.addSelfie(File(videoPath), start, duration, callback)
}
