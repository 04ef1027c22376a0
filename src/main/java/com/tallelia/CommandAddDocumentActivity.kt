/*
 * Builds OnboardingCommands from the user token extra and waits for its setup callback. If setup
 * succeeds, it adds one document side. A setup failure, and the add's result once it completes,
 * are each returned as the onboardingCommandResult extra under RESULT_OK before the activity
 * finishes. The caller must read that extra to tell the outcomes apart.
 */
package com.tallelia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lordabex.onboarding.api.DocumentSide
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.api.OnboardingCommands
import com.facebook.react.ReactActivity

class CommandAddDocumentActivity : ReactActivity() {

    private var onboardingCommands: OnboardingCommands? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getString falls back to an empty string when a key is missing from the extras.
        val bundle = intent.extras
        val userToken = bundle?.getString("userToken", "")
        val documentId = bundle?.getString("documentId", "")
        val type = bundle?.getString("type", "")
        val side = bundle?.getString("side", "")
        val issuingCountry = bundle?.getString("issuingCountry", "")

        // Result kinds other than Success or Failure reach the empty branch, so the activity stays
        // open without setting a result.
        onboardingCommands = OnboardingCommands(this, userToken!!, true) { onboardingCommandResult ->
            when (onboardingCommandResult) {
                is OnboardingCommandResult.Success -> runCommand(documentId!!, type!!, issuingCountry!!, side!!)
                is OnboardingCommandResult.Failure -> {
                    val intent = Intent().putExtra("onboardingCommandResult", onboardingCommandResult)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                else -> {}
            }
        }

    }

    private fun runCommand(documentId: String, type: String, issuingCountry: String, side: String) {
        // The type is lowercased before DocumentType.value, but side goes to valueOf unchanged. It
        // must therefore match a DocumentSide constant name exactly, since an enum valueOf throws
        // on any other string.
        onboardingCommands?.addDocument(
            documentId = documentId,
            type = DocumentType.value(type.lowercase()),
            issuingCountry = issuingCountry,
            side = DocumentSide.valueOf(side)
        ) {
            val intent = Intent().putExtra("onboardingCommandResult", it)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
