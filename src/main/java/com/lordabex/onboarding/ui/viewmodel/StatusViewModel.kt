/*
 * Fetches the two JSON texts the step selector needs, the user status first and then the client
 * config. If the client is not set, getStatus does nothing. Results and errors are posted rather
 * than set, so the callbacks may run on any thread. An invalid user token goes to its own LiveData
 * so the screen can handle it apart from other errors.
 */
package com.lordabex.onboarding.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.client.OnboardingClient

/** Fetches the user status and then the client config for the step selector. */
class StatusViewModel : ViewModel() {
    var onboardingClient: OnboardingClient? = null

    /** The user status JSON and the client config JSON. */
    val status = MutableLiveData<Pair<String, String>>()
    val statusError = MutableLiveData<OnboardingError>()
    val invalidUserTokenError = MutableLiveData<OnboardingError>()

    fun getStatus() {
        val client = onboardingClient ?: return
        // The config is requested only after the status succeeds, and a status failure skips it.
        client.userStatus { statusResponse ->
            when (statusResponse) {
                is OnboardingClient.Response.Failure -> fail(statusResponse.error)
                is OnboardingClient.Response.Success -> client.clientConfig { configResponse ->
                    when (configResponse) {
                        is OnboardingClient.Response.Failure -> fail(configResponse.error)
                        is OnboardingClient.Response.Success ->
                            status.postValue(Pair(statusResponse.message.content, configResponse.message.content))
                    }
                }
            }
        }
    }

    private fun fail(error: OnboardingError) =
        if (error is OnboardingError.InvalidUserToken) invalidUserTokenError.postValue(error) else statusError.postValue(error)
}
