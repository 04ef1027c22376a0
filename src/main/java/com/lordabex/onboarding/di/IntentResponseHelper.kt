/*
 * Turns a backend answer into the result Intent of a selfie screen. With onboardingCommands it
 * goes under onboardingCommandResult as an OnboardingCommandResult, and otherwise under
 * onboardingResult as an OnboardingResult, keeping Success or Failure.
 */
package com.lordabex.onboarding.di

import android.content.Intent
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.api.OnboardingResult
import com.lordabex.onboarding.client.OnboardingClient

/** The result Intent of a selfie screen: for a command, or for the step selector. */
class IntentResponseHelper {
    fun get(onboardingCommands: Boolean, response: OnboardingClient.Response): Intent = if (onboardingCommands) {
        Intent().putExtra("onboardingCommandResult", when (response) {
            is OnboardingClient.Response.Success -> OnboardingCommandResult.Success(response.message)
            is OnboardingClient.Response.Failure -> OnboardingCommandResult.Failure(response.error)
        })
    } else {
        Intent().putExtra("onboardingResult", when (response) {
            is OnboardingClient.Response.Success -> OnboardingResult.Success(response.message)
            is OnboardingClient.Response.Failure -> OnboardingResult.Failure(response.error)
        })
    }
}
