/*
 * Lets a host app run single onboarding steps against one user token, each as its own screen whose
 * result comes back through callbacks. Creation sets the shared EventPublisher and, when asked,
 * checks the token with the server before reporting. Each step publishes a ran event. The document
 * and selfie steps then ask for camera permission, open their screen and map its extra to an
 * OnboardingCommandResult; every ending publishes the matching outcome event before the step's
 * callback runs. The chip step instead returns through onActivityResult with the caller's request
 * code.
 */
package com.lordabex.onboarding.api

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.lordabex.onboarding.activities.OnboardingPermissionsManager
import com.lordabex.onboarding.activities.document.DocumentCapturerActivity
import com.lordabex.onboarding.activities.nfc.DocumentNFCActivity
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.config.TypeSelfieProcess
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.EventPublisherType
import com.lordabex.onboarding.events.PublisherProvider
import com.lordabex.onboarding.events.new_.commands.debug.OnboardingCommandCanceled
import com.lordabex.onboarding.events.new_.commands.debug.OnboardingCommandFailed
import com.lordabex.onboarding.events.new_.commands.debug.OnboardingCommandRan
import com.lordabex.onboarding.events.new_.commands.debug.OnboardingCommandSucceeded
import com.lordabex.onboarding.ui.view.SelfieCapturerActivity
import org.json.JSONObject

/**
 * Single onboarding steps that a host runs one at a time. Once made, it calls [callback] with
 * Success, or with Failure when [validateUserToken] and the server does not take the token.
 */
class OnboardingCommands(
    private val activity: ComponentActivity,
    userToken: String,
    validateUserToken: Boolean,
    callback: (OnboardingCommandResult) -> Unit
) {
    /**
     * One client serves every command; it is put into each screen's intent under "client".
     */
    private val onboardingClient = OnboardingClient(userToken)
    private val publisher = PublisherProvider.get(userToken, EventPublisherType.alice)

    init {
        // Sets the process-wide publisher that the screens fetch with EventPublisher.getInstance,
        // so a later OnboardingCommands replaces it.
        EventPublisher.setInstance(publisher)
        if (validateUserToken) {
            onboardingClient.userStatus {
                callback(
                    when (it) {
                        is OnboardingClient.Response.Success -> OnboardingCommandResult.Success(it.message)
                        is OnboardingClient.Response.Failure -> OnboardingCommandResult.Failure(it.error)
                    }
                )
            }
        } else {
            // Without the check, the callback runs during construction, before the object is
            // returned to the caller.
            callback(OnboardingCommandResult.Success())
        }
    }

    /** Captures one side of a document made on the server, after reading its properties. */
    fun addDocument(
        documentId: String, type: DocumentType, issuingCountry: String, side: DocumentSide,
        callback: (OnboardingCommandResult) -> Unit
    ) {
        publisher.publish(OnboardingCommandRan(ADD_DOCUMENT))
        onboardingClient.documentProperties(type, issuingCountry) { response ->
            when (response) {
                is OnboardingClient.Response.Failure -> finish(ADD_DOCUMENT, OnboardingCommandResult.Failure(response.error), callback)
                is OnboardingClient.Response.Success -> {
                    val properties = DocumentProperties()
                    // Only a 200 answer is parsed; any other successful status leaves the default
                    // framing.
                    if (response.message.statusCode == 200) properties.parse(JSONObject(response.message.content))
                    // The screen gets the same country as both issuing and selected country, the
                    // default stage options and the "onboardingCommands" flag.
                    val intent = Intent(activity, DocumentCapturerActivity::class.java)
                        .putExtra("documentId", documentId)
                        .putExtra("client", onboardingClient)
                        .putExtra("documentSide", side.name)
                        .putExtra("documentConfig", DocumentConfig(type, side, issuingCountry, issuingCountry, documentId))
                        .putExtra("documentProperties", properties)
                        .putExtra("documentStageConfig", DocumentStageConfig())
                        .putExtra("onboardingCommands", true)
                    launch(intent, ADD_DOCUMENT, callback)
                }
            }
        }
    }

    fun addSelfie(callback: (OnboardingCommandResult) -> Unit) = selfie(ADD_SELFIE, TypeSelfieProcess.ADD_SELFIE, callback)

    fun authenticate(callback: (OnboardingCommandResult) -> Unit) = selfie(AUTHENTICATE, TypeSelfieProcess.AUTHENTICATE, callback)

    /**
     * Add-selfie and authenticate share this path and differ only in the event name and in the
     * process, which is sent as its enum name.
     */
    private fun selfie(name: String, process: TypeSelfieProcess, callback: (OnboardingCommandResult) -> Unit) {
        publisher.publish(OnboardingCommandRan(name))
        val intent = Intent(activity, SelfieCapturerActivity::class.java)
            .putExtra("client", onboardingClient)
            .putExtra("onboardingCommands", true)
            .putExtra("typeSelfieProcess", process.name)
        launch(intent, name, callback)
    }

    /**
     * Reads the chip of a document made on the server; the result comes back to the activity under
     * [requestCode], and the chip's screen publishes the outcome.
     */
    fun addDocumentNFC(documentId: String, useV3Screens: Boolean, requestCode: Int) {
        publisher.publish(OnboardingCommandRan(ADD_DOCUMENT_NFC))
        val intent = Intent(activity, DocumentNFCActivity::class.java)
            .putExtra("client", onboardingClient)
            .putExtra("documentId", documentId)
        // There is no permission step here, and this class publishes no outcome;
        // DocumentNFCActivity publishes it when it finishes.
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Asks for the camera, then opens a command's screen and calls back with the
     * OnboardingCommandResult it returns; Cancel when the camera is refused.
     */
    private fun launch(intent: Intent, name: String, callback: (OnboardingCommandResult) -> Unit) {
        // The permission screen uses the key "<name>.permission", so its registration does not
        // clash with the step's own.
        startForResult(Intent(activity, OnboardingPermissionsManager::class.java), "$name.permission") { permission ->
            if (permission.resultCode != Activity.RESULT_OK) return@startForResult finish(name, OnboardingCommandResult.Cancel(), callback)
            startForResult(intent, name) {
                // A result with no data or no "onboardingCommandResult" extra counts as a Cancel.
                val result = it.data?.getParcelableExtra<OnboardingCommandResult>("onboardingCommandResult") ?: OnboardingCommandResult.Cancel()
                finish(name, result, callback)
            }
        }
    }

    private fun startForResult(intent: Intent, key: String, onResult: (ActivityResult) -> Unit) {
        // Declared before register so that the result callback can reach the launcher it belongs
        // to.
        var launcher: ActivityResultLauncher<Intent>? = null
        // Registering on the registry directly, rather than with registerForActivityResult, allows
        // it after the activity was created; the key becomes, for example,
        // "onboardingCommand.addSelfie".
        launcher = activity.activityResultRegistry.register("onboardingCommand.$key", ActivityResultContracts.StartActivityForResult()) {
            // Unregistered on its first result, so the same key can be registered again for the
            // next run of that command.
            launcher?.unregister()
            onResult(it)
        }
        launcher.launch(intent)
    }

    private fun finish(name: String, result: OnboardingCommandResult, callback: (OnboardingCommandResult) -> Unit) {
        // The outcome event goes out before the host's callback runs.
        publisher.publish(outcome(name, result))
        callback(result)
    }

    /**
     * Command names double as event names and as result registry keys; ADD_DOCUMENT_NFC is
     * internal because DocumentNFCActivity publishes its own outcome under it. A Failure's event
     * carries the error's toString, such as "ServerError(statusCode=500, message=...)".
     */
    companion object {
        private const val ADD_DOCUMENT = "addDocument"
        internal const val ADD_DOCUMENT_NFC = "addDocumentNFC"
        private const val ADD_SELFIE = "addSelfie"
        private const val AUTHENTICATE = "authenticate"

        /** The event that tells how the command [name] ended. */
        internal fun outcome(name: String, result: OnboardingCommandResult) = when (result) {
            is OnboardingCommandResult.Success -> OnboardingCommandSucceeded(name)
            is OnboardingCommandResult.Failure -> OnboardingCommandFailed(name, result.error.toString())
            is OnboardingCommandResult.Cancel -> OnboardingCommandCanceled(name)
        }
    }
}
