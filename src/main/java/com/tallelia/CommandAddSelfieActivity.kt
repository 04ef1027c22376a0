/*
 * Starts OnboardingCommands with the user token extra and runs the selfie capture after setup
 * succeeds. A setup failure and the selfie's final result are both returned to the caller as the
 * onboardingCommandResult extra under RESULT_OK, and then the activity finishes.
 */
package com.tallelia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.api.OnboardingCommands
import com.facebook.react.ReactActivity

class CommandAddSelfieActivity : ReactActivity() {

    private var onboardingCommands: OnboardingCommands? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = intent.extras
        val userToken = bundle?.getString("userToken", "")

        onboardingCommands = OnboardingCommands(this, userToken!!, true) { onboardingCommandResult ->
            when (onboardingCommandResult) {
                is OnboardingCommandResult.Success -> runCommand()
                is OnboardingCommandResult.Failure -> {
                    val intent = Intent().putExtra("onboardingCommandResult", onboardingCommandResult)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                else -> {}
            }
        }

    }

    fun runCommand() {
        // The callback result goes into the extra whatever its kind, so the caller reads success
        // or failure from the extra, not from the result code.
        onboardingCommands?.addSelfie {
            val intent = Intent().putExtra("onboardingCommandResult", it)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
