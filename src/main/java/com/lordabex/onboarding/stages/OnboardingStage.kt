/*
 * Models one onboarding step: a config entry creates it, the server's user status refreshes it,
 * and execute launches its screen. The refresh order matters. updateIsCompleted runs first, then
 * updateLimitReached, which reads isCompleted, then updateIsActive, which reads the flags of the
 * stages before it. execute picks the screen and extras by typeStage. The stage moves between
 * screens as a Parcelable.
 */
package com.lordabex.onboarding.stages

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.lordabex.onboarding.StageConfig
import com.lordabex.onboarding.activities.document.IntermediateDocumentStageActivity
import com.lordabex.onboarding.activities.otd.OtherTrustedDocumentCapturerActivity
import com.lordabex.onboarding.activities.otd.OtherTrustedDocumentPDFViewerActivity
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentStageConfig
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.config.TypeSelfieProcess
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.new_.otd.action.OtdCameraSelected
import com.lordabex.onboarding.events.new_.otd.action.OtdFileSelected
import com.lordabex.onboarding.events.new_.otd.screen.OtdFileCapture
import com.lordabex.onboarding.ui.components.BottomSheetComponent
import com.lordabex.onboarding.ui.view.SelfieCapturerActivity
import com.lordabex.onboarding.ui.view.SelfieWithChallengeCapturerActivity
import com.lordabex.onboarding.ui.view.selection.CountryDocumentSelectionActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * One step of the onboarding. Its state comes from the user status that the server reports, and
 * execute opens its screen.
 */
class OnboardingStage(
    val typeStage: TypeStage,
    val onboardingClient: OnboardingClient,
    val askForPermission: Boolean = false,
    val defaultCountry: String? = null,
    val otdTitle: String? = null,
    val category: String? = null,
    /** For ANY_DOCUMENT: the accepted types; empty accepts all. */
    val allowedTypes: List<DocumentType> = emptyList()
) : Parcelable {
    /**
     * These three flags and clientConfig are not written to the parcel. A stage rebuilt from one
     * starts with false and null here until the update methods run and clientConfig is set again.
     */
    var isCompleted = false
    var isActive = false
    var limitReached = false
    var clientConfig: ClientConfig? = null
    /**
     * When set, it takes precedence over defaultCountry in the document screens that execute
     * opens.
     */
    var selectedCountry: String? = null

    val documentType: DocumentType?
        get() = TypeStage.documentTypeOf(typeStage)

    private val isSelfie get() = typeStage == TypeStage.SELFIE || typeStage == TypeStage.SELFIE_WITH_CHALLENGE

    /**
     * True for any stage with a document type, and for ANY_DOCUMENT whatever documentTypeOf
     * returns for it.
     */
    val needsDocumentDetector get() = documentType != null || typeStage == TypeStage.ANY_DOCUMENT

    /** Reads from the user status ({"user": {...}}) whether the server holds what this stage asks for. */
    fun updateIsCompleted(userStatus: JSONObject) {
        // A status without a user object throws a JSONException here, while a missing documents
        // array counts as no documents.
        val user = userStatus.getJSONObject("user")
        val documents = user.optJSONArray("documents") ?: JSONArray()
        isCompleted = when (typeStage) {
            // Missing flags read as false, so a selfie stage stays incomplete until the server
            // reports the upload.
            TypeStage.SELFIE -> user.optBoolean("uploaded_face")
            TypeStage.SELFIE_WITH_CHALLENGE -> user.optBoolean("uploaded_face_with_challenge")
            // Done when any entry's name equals category; a missing array counts as no entries.
            TypeStage.OTHER_TRUSTED_DOCUMENT -> (0 until (user.optJSONArray("other_trusted_documents")?.length() ?: 0))
                .any { user.getJSONArray("other_trusted_documents").getJSONObject(it).optString("name") == category }
            else -> (0 until documents.length()).map { documents.getJSONObject(it) }.any { document ->
                val type = DocumentType.value(document.optString("type"))
                // Only completed documents count. An ANY_DOCUMENT stage with no allowed types is
                // done by any completed document; otherwise the document's type must be in the
                // list.
                document.optBoolean("completed") && when (typeStage) {
                    TypeStage.ANY_DOCUMENT -> allowedTypes.isEmpty() || type in allowedTypes
                    else -> type == documentType
                }
            }
        }
    }

    /** A stage not yet done is out of attempts when the server allows no more of its kind. */
    fun updateLimitReached(userStatus: JSONObject) {
        val user = userStatus.getJSONObject("user")
        limitReached = !isCompleted && when {
            // A missing count defaults to 1, so an absent field never puts a stage out of
            // attempts, while 0 or below does. All selfie stages share one count and all document
            // stages share another.
            isSelfie -> user.optInt("selfie_attempts_left", 1) <= 0
            typeStage == TypeStage.OTHER_TRUSTED_DOCUMENT -> false
            else -> user.optInt("document_attempts_left", 1) <= 0
        }
    }

    /** Active when not done and every stage before it is done or out of attempts. */
    fun updateIsActive(previousStages: List<OnboardingStage>) {
        // The first stage has no predecessors and is active whenever it is not completed. A stage
        // out of attempts can still be active itself, so more than one stage may be active. With A
        // completed and B out of attempts, both B and C are active if neither is completed.
        isActive = !isCompleted && previousStages.all { it.isCompleted || it.limitReached }
    }

    /** Opens this stage's screen; selfie stages answer on request code 1. */
    fun execute(activity: Activity) {
        // Gson writes a null clientConfig as the string "null", and every screen receives that
        // string.
        val clientConfigJson = Gson().toJson(clientConfig)
        when (typeStage) {
            TypeStage.SELFIE, TypeStage.SELFIE_WITH_CHALLENGE -> {
                val screen = if (typeStage == TypeStage.SELFIE) SelfieCapturerActivity::class.java else SelfieWithChallengeCapturerActivity::class.java
                // Both selfie screens always get the ADD_SELFIE process and onboardingCommands set
                // to false; only the screen class differs.
                val intent = Intent(activity, screen)
                    .putExtra("client", onboardingClient)
                    .putExtra("clientConfig", clientConfigJson)
                    .putExtra("typeSelfieProcess", TypeSelfieProcess.ADD_SELFIE.name)
                    .putExtra("onboardingCommands", false)
                activity.startActivityForResult(intent, SELFIE_REQUEST_CODE)
            }
            // The cast throws a ClassCastException when the activity is not an AppCompatActivity.
            TypeStage.OTHER_TRUSTED_DOCUMENT -> chooseOtherTrustedDocumentSource(activity as AppCompatActivity)
            TypeStage.ANY_DOCUMENT -> {
                // The country falls back from the user's choice to the configured default to
                // "SELECT". The allowed types go as an ArrayList so that putExtra can carry them
                // as a Serializable.
                val intent = Intent(activity, CountryDocumentSelectionActivity::class.java)
                    .putExtra("allowedTypes", ArrayList(allowedTypes))
                    .putExtra("client", onboardingClient)
                    .putExtra("clientConfig", clientConfigJson)
                    .putExtra("documentStageConfig", DocumentStageConfig())
                    .putExtra("selectedCountry", selectedCountry ?: defaultCountry ?: "SELECT")
                    .putExtra("askForPermission", askForPermission)
                activity.startActivityForResult(intent, DOCUMENT_REQUEST_CODE)
            }
            else -> {
                // With no default country and selectedCountry "ES", the config gets "SELECT" as
                // its third argument and "ES" as its fourth.
                val country = defaultCountry ?: "SELECT"
                // documentType!! throws a NullPointerException for any stage that reaches this
                // branch without a document type.
                val documentConfig = DocumentConfig(documentType!!, null, country, selectedCountry ?: country, null)
                val intent = Intent(activity, IntermediateDocumentStageActivity::class.java)
                    .putExtra("client", onboardingClient)
                    .putExtra("documentStageConfig", DocumentStageConfig())
                    .putExtra("documentConfig", documentConfig)
                    .putExtra("askForPermission", askForPermission)
                    .putExtra("clientConfig", clientConfigJson)
                activity.startActivityForResult(intent, DOCUMENT_REQUEST_CODE)
            }
        }
    }

    /** Offers the camera or a PDF file; the preview of the file answers on the document request code. */
    private fun chooseOtherTrustedDocumentSource(activity: AppCompatActivity) {
        val publisher = EventPublisher.getInstance()
        // Each call builds a new sheet. Each action dismisses the sheet before publishing its
        // event and starting its screen.
        val sheet = BottomSheetComponent(activity)
        sheet.cameraAction {
            sheet.dismiss()
            publisher?.publish(OtdCameraSelected())
            val intent = Intent(activity, OtherTrustedDocumentCapturerActivity::class.java)
                .putExtra("client", onboardingClient)
                .putExtra("category", category)
            activity.startActivityForResult(intent, DOCUMENT_REQUEST_CODE)
        }
        sheet.fileExplorerAction {
            sheet.dismiss()
            publisher?.publish(OtdFileSelected())
            publisher?.publish(OtdFileCapture())
            // The variable is declared before registering so that the result callback can refer to
            // it and unregister itself.
            var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
            // A launcher registered by key outside the lifecycle has to be unregistered by hand.
            // Doing that on the first result frees the "otd_file" key for the next pick.
            launcher = activity.activityResultRegistry.register("otd_file", ActivityResultContracts.OpenDocument()) { uri ->
                launcher?.unregister()
                // A cancelled pick delivers a null uri, and then no screen opens.
                if (uri != null) {
                    val intent = Intent(activity, OtherTrustedDocumentPDFViewerActivity::class.java)
                        .putExtra("pdfPath", uri.toString())
                        .putExtra("client", onboardingClient)
                        .putExtra("category", category)
                    activity.startActivityForResult(intent, DOCUMENT_REQUEST_CODE)
                }
            }
            launcher.launch(arrayOf("application/pdf"))
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields are written in the order createFromParcel reads them, so a new field must go at
        // the same place on both sides. selectedCountry comes last because it is set after
        // construction.
        dest.writeString(typeStage.name)
        dest.writeParcelable(onboardingClient, flags)
        dest.writeInt(if (askForPermission) 1 else 0)
        dest.writeString(defaultCountry)
        dest.writeString(otdTitle)
        dest.writeString(category)
        dest.writeStringList(allowedTypes.map { it.name })
        dest.writeString(selectedCountry)
    }

    companion object {
        const val SELFIE_REQUEST_CODE = 1
        /**
         * Every document screen answers on this code, including both screens for other trusted
         * documents.
         */
        const val DOCUMENT_REQUEST_CODE = 2

        /**
         * Builds a stage from its config entry. A document stage with no issuingCountry lets the
         * user choose it ("SELECT"), except a passport, whose country is not asked ("AUTO"); the
         * any-document stage asks on its own screen. The
         * type of an ANY_DOCUMENT stage lists the accepted document codes, comma separated.
         */
        fun fromStageConfig(config: StageConfig, userToken: String, askForPermission: Boolean): OnboardingStage {
            val type = TypeStage.fromConfig(config.stage)
            val country = config.issuingCountry ?: when (type) {
                TypeStage.PASSPORT -> "AUTO"
                TypeStage.ID_CARD, TypeStage.DRIVER_LICENSE, TypeStage.RESIDENCE_PERMIT, TypeStage.HEALTH_INSURANCE_CARD -> "SELECT"
                else -> null
            }
            val allowed = if (type == TypeStage.ANY_DOCUMENT) {
                // For example, " ID_CARD, ,passport" splits into three parts, drops the blank one,
                // and looks up "id_card" and "passport". A null type gives an empty list, which
                // accepts every type.
                config.type?.split(",")?.filter { it.isNotBlank() }?.map { DocumentType.value(it.trim().lowercase()) } ?: emptyList()
            } else emptyList()
            return OnboardingStage(type, OnboardingClient(userToken), askForPermission, country, config.otdTitle, config.category, allowed)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingStage> {
            // readString()!! and createStringArrayList()!! throw if the parcel holds null at those
            // places, which writeToParcel never writes for these fields.
            override fun createFromParcel(source: Parcel) = OnboardingStage(
                TypeStage.valueOf(source.readString()!!),
                source.readParcelable(OnboardingClient::class.java.classLoader)!!,
                source.readInt() == 1,
                source.readString(),
                source.readString(),
                source.readString(),
                source.createStringArrayList()!!.map { DocumentType.valueOf(it) }
            ).apply { selectedCountry = source.readString() }

            override fun newArray(size: Int) = arrayOfNulls<OnboardingStage>(size)
        }
    }
}
