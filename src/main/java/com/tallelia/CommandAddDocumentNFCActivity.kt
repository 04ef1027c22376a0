/*
 * Sets up OnboardingCommands with the user token extra and, once setup succeeds, starts the NFC
 * document step for the given document id under request code 100. A setup failure is returned at
 * once as an extra under RESULT_OK. Otherwise the step's result code and data arrive in
 * onActivityResult and are forwarded unchanged.
 */
package com.tallelia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.api.OnboardingCommands
import com.facebook.react.ReactActivity

class CommandAddDocumentNFCActivity : ReactActivity() {

    private var onboardingCommands: OnboardingCommands? = null
    /**
     * Shared by the addDocumentNFC call and onActivityResult; a result with any other code is not
     * forwarded and leaves the activity open.
     */
    private val REQUEST_CODE_ADD_DOCUMENT = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = intent.extras
        val userToken = bundle?.getString("userToken", "")
        val documentId = bundle?.getString("documentId", "")

        onboardingCommands = OnboardingCommands(this, userToken!!, true) { onboardingCommandResult ->
            when (onboardingCommandResult) {
                is OnboardingCommandResult.Success -> runCommand(documentId!!)
                is OnboardingCommandResult.Failure -> {
                    val intent = Intent().putExtra("onboardingCommandResult", onboardingCommandResult)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                else -> {}
            }
        }

    }

    fun runCommand(documentId: String) {
        onboardingCommands?.addDocumentNFC(documentId = documentId, useV3Screens = true, requestCode = REQUEST_CODE_ADD_DOCUMENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ADD_DOCUMENT) {
            setResult(resultCode, data) // Return result to previous activity
            finish()
        }
    }
}
