/*
 * Uses the user token extra to set up OnboardingCommands and runs authenticate once setup
 * succeeds. A setup failure and the authenticate callback's result are both returned as the
 * onboardingCommandResult extra under RESULT_OK before the activity finishes.
 */
package com.tallelia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.api.OnboardingCommands
import com.facebook.react.ReactActivity

class CommandAuthenticateActivity : ReactActivity() {

    private var onboardingCommands: OnboardingCommands? = null
    private val REQUEST_CODE_AUTHENTICATE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = intent.extras
        val userToken = bundle?.getString("userToken", "")

        // runCommand is reached only from the Success branch, so authenticate never starts before
        // setup reports success.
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
        onboardingCommands?.authenticate() {
            val intent = Intent().putExtra("onboardingCommandResult", it)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Separately forwards, unchanged, any activity result that arrives with request code 100,
     * passing its code and data to the caller and finishing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_AUTHENTICATE) {
            setResult(resultCode, data) // Return result to previous activity
            finish()
        }
    }
}
