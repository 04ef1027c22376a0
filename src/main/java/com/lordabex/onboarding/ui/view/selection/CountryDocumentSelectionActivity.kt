/*
 * Lets the user pick an issuing country and a document type, then starts document capture.
 * onCreate reads the launch extras, sets up the event publisher and asks the onboarding client for
 * supported documents. On success, setSupportedCountries builds the country list and the list of
 * countries with document recognition, and setView then fills the document list and sets the start
 * button. The country picker's result makes setView run again. onStartClicked opens either a
 * fixed-document stage or an any-document capture, and any capture result other than cancelled
 * finishes this screen with RESULT_OK.
 */
package com.lordabex.onboarding.ui.view.selection

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordabex.onboarding.R
import com.lordabex.onboarding.activities.document.IntermediateDocumentStageActivity
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentStageConfig
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.client.OnboardingClient.Response
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.di.OnboardingScreen
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.EventPublisherType
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.PublisherProvider
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocCountrySearched
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocCountrySelected
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocReadStarted
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocTypeSelected
import com.lordabex.onboarding.events.new_.doccountryselector.screen.DocRecognitionSelector
import com.lordabex.onboarding.ui.view.country.CountrySelectionActivity
import com.lordabex.onboarding.ui.view.document.AnyDocumentCaptureActivity
import com.lordabex.onboarding.utils.CustomAlertDialog
import com.lordabex.onboarding.utils.InternationalizationUtils
import com.lordabex.onboarding.utils.ONBOARDING_ERROR
import com.google.gson.Gson

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

internal class CountryDocumentSelectionActivity : AppCompatActivity() {

    private lateinit var viewManager: LinearLayoutManager
    private lateinit var documentTypesAdapter: DocumentTypeListAdapter
    private lateinit var documentTypesRecyclerView: RecyclerView
    private lateinit var issuingCountryTextView: TextView
    private lateinit var allowedDocumentsTextView: TextView
    private var countryText: TextView? = null
    private var countryButton: View? = null
    private lateinit var progressBar: ProgressBar
    private lateinit var startButton: Button
    private lateinit var onboardingClient: OnboardingClient
    private var clientConfig: ClientConfig? = null
    /**
     * Holds the "hierarchy" object without its "correspondences" entry, so every key is a country
     * code whose value carries a "document_types" array. It is set only on a successful response,
     * and isCountrySelectable and setView read it.
     */
    private lateinit var supportedDocumentTypesPerCountry: JSONObject
    private var selectedDocument: DocumentType? = null
    private var documentStageConfig: DocumentStageConfig = DocumentStageConfig()
    private var askForPermission: Boolean = false
    /**
     * An empty list means every document type is allowed. isCountrySelectable and setView both
     * check for this.
     */
    private var allowedTypes: ArrayList<DocumentType> = ArrayList()
    private var deviceCountryCode: String = ""
    /**
     * Holds the "SELECT" marker until setCountryInTextView swaps it for a real country code.
     */
    private lateinit var selectedCountry: String
    /**
     * Countries in this list start with the start button enabled and no document picked. The
     * others must choose a document, or have only one to choose.
     */
    private var countriesSupportingDocumentRecognition: List<String> = ArrayList()
    private var selectedCountryDocuments: MutableList<DocumentType> = ArrayList()
    private var publisher: IEventPublisher? = null

    private val countryNames = ArrayList<String>()
    /**
     * Maps each translated name to its code. If two codes translate to the same name, the later
     * one overwrites the earlier, so only one stays selectable.
     */
    private val countryCodeForCountryName = HashMap<String, String>()

    /**
     * Built with this at field initialisation, before onCreate runs.
     */
    private var customAlertDialog: CustomAlertDialog? = CustomAlertDialog(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_country_selection)

        // These extras are required: a missing allowedTypes, client, documentStageConfig or
        // selectedCountry throws here.
        allowedTypes = intent.getSerializableExtra("allowedTypes") as ArrayList<DocumentType>
        onboardingClient = intent.getParcelableExtra("client")!!
        clientConfig = Gson().fromJson(intent.getStringExtra("clientConfig"), ClientConfig::class.java)
        documentStageConfig = intent.getParcelableExtra("documentStageConfig")!!
        selectedCountry = intent.getStringExtra("selectedCountry")!!
        askForPermission = intent.getBooleanExtra("askForPermission", false)

        // The shared publisher is replaced using this user's token before any screen or action
        // event is published.
        EventPublisher.setInstance(
            PublisherProvider.get(onboardingClient.userToken, EventPublisherType.alice)
        )
        publisher = EventPublisher.getInstance()

        progressBar = findViewById(R.id.progress_bar)
        issuingCountryTextView = findViewById(R.id.doc_country_selection_issuing_country)
        allowedDocumentsTextView = findViewById(R.id.doc_country_selection_issuing_country_allowed_documents)
        startButton = findViewById(R.id.button_start_doc_capture)
        // Stays disabled until setView decides whether a document must be chosen.
        startButton.isEnabled = false
        viewManager = LinearLayoutManager(this)
        countryText = findViewById(R.id.country)

        getSupportedDocuments()

        countryButton = findViewById(R.id.countryButton)
        val countryArrow: ImageView = findViewById(R.id.country_arrow)

        // "SELECT" means the caller left the country open, so the picker row is enabled. Any other
        // value fixes the country and hides the arrow.
        if (selectedCountry == "SELECT") {
            countryButton?.isEnabled = true
            countryArrow.visibility = View.VISIBLE
        } else {
            countryButton?.isEnabled = false
            countryArrow.visibility = View.INVISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        publisher?.publish(DocRecognitionSelector())
    }

    /**
     * Shows the progress bar while the request runs. An invalid user token ends the screen with
     * ONBOARDING_ERROR and the error as an extra. Any other failure shows a dialog whose retry
     * button calls this method again.
     */
    fun getSupportedDocuments() {
        progressBar.visibility = View.VISIBLE
        onboardingClient.supportedDocuments(format = "country") { onboardingResponse ->
            if (onboardingResponse is Response.Success) {
                // Must run before setView, which reads the hierarchy, the country lists and the
                // recognition list that this call fills.
                setSupportedCountries(onboardingResponse)
                setView()
            } else if (onboardingResponse is Response.Failure) {
                if (onboardingResponse.error is OnboardingError.InvalidUserToken) {
                    val intent = Intent()
                    intent.putExtra(
                        "onboardingError",
                        OnboardingError.InvalidUserToken()
                    )
                    setResult(ONBOARDING_ERROR, intent)
                    finish()
                } else {
                    progressBar.visibility = View.INVISIBLE
                    customAlertDialog?.build()
                        ?.setTitle(title = getString(R.string.onboarding_error_title_technical))
                        ?.setMessage(getString(R.string.onboarding_error_subtitle_technical))
                        ?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) {
                            getSupportedDocuments()
                        }
                        ?.show()
                }
            }
        }
    }

    private fun setSupportedCountries(onboardingResponse: Response.Success) {
        val supportedDocumentTypes = JSONObject(onboardingResponse.message.content)
        supportedDocumentTypesPerCountry = supportedDocumentTypes.getJSONObject("hierarchy")

        val correspondences = supportedDocumentTypesPerCountry.getJSONObject("correspondences")
        InternationalizationUtils.setListOfCorrespondences(correspondences)

        // Removed so that the key loop below sees only country codes.
        supportedDocumentTypesPerCountry.remove("correspondences")

        // Keeps only countries offering at least one allowed document type; with allowedTypes
        // empty, every country is kept.
        for (aliceCode in supportedDocumentTypesPerCountry.keys()) {
            if (isCountrySelectable(aliceCode)) {
                val translatedCountry =
                    InternationalizationUtils.translateCountryName(aliceCode, this)
                countryCodeForCountryName[translatedCountry] = aliceCode
            }
        }

        // Sorted names, with "other" first and the device's own country (if supported) before it
        countryNames.addAll(countryCodeForCountryName.keys)
        countryNames.sort()
        // "Other" is taken out of its sorted place and put at index 0, when a country translated
        // to it. For example, [Argentina, Other, Spain] becomes [Other, Argentina, Spain].
        if (countryNames.remove(getString(R.string.onboarding_country_selector_other))) {
            countryNames.add(
                0,
                getString(R.string.onboarding_country_selector_other)
            )
        }

        deviceCountryCode = Locale.getDefault().isO3Country
        val translatedDeviceCountryName =
            InternationalizationUtils.translateCountryName(deviceCountryCode, this)
        // If the device country was filtered out or has no supported entry, the order stays as it
        // is.
        if (countryNames.contains(translatedDeviceCountryName)) {
            countryNames.remove(translatedDeviceCountryName)
            countryNames.add(0, translatedDeviceCountryName)
        }

        // Needs countryNames filled first, because with "SELECT" and no supported device country
        // it takes the first listed name. An empty list would throw here.
        setCountryInTextView()

        // Both the ordered names and the name-to-code map go to the picker, which sends back the
        // chosen code as "issuingCountry".
        countryButton!!.setOnClickListener {
            publisher?.publish(DocCountrySearched())
            val intent = Intent(this, CountrySelectionActivity::class.java)
            intent.putExtra("availableTranslatedCountries", countryNames)
            intent.putExtra("availableTranslatedCorrespondences", countryCodeForCountryName)
            startActivityForResult(intent, countryActivityRequestCode)
        }

        // The response content is parsed again to read the "document_recognition" issuing
        // countries. They must be stored before setView checks them.
        val documentRecognitionJSONArray = JSONObject(onboardingResponse.message.content)
            .getJSONObject("document_recognition")
            .getJSONArray("issuing_countries")
        countriesSupportingDocumentRecognition =
            List(documentRecognitionJSONArray.length()) { documentRecognitionJSONArray.getString(it) }
    }

    /**
     * Example: if allowedTypes holds one type and the country's document_types map to that type
     * and another, the loop finds a match and returns true. If none match, it returns false.
     */
    private fun isCountrySelectable(aliceCode: String): Boolean {

        // If the config has an empty allowedTypes array it means "allow all"
        if (allowedTypes.isEmpty()) {
            return true
        }

        val selectableDocumentCodes: JSONArray =
            supportedDocumentTypesPerCountry.getJSONObject(aliceCode).getJSONArray("document_types")
        val selectableDocumentTypes =
            List(selectableDocumentCodes.length()) {
                DocumentType.value(selectableDocumentCodes.getString(it))
            }

        allowedTypes.forEach {
            if (selectableDocumentTypes.contains(it))
                return true
        }

        return false
    }

    private fun setCountryInTextView() {
        // "SELECT" means the user has not fixed a country yet. The device country, or the first
        // listed one when the device's is not offered, is used as the starting choice and replaces
        // the marker, so later calls leave selectedCountry alone.
        if (selectedCountry == "SELECT") {
            selectedCountry = if (supportedDocumentTypesPerCountry.has(deviceCountryCode)) deviceCountryCode
            else countryCodeForCountryName.getValue(countryNames.first())
        }
        // Reverse lookup through the getKey extension. A code with no entry, such as a
        // caller-fixed country that was filtered out, gives null and an empty text.
        val translatedName = countryCodeForCountryName.getKey(selectedCountry)
        countryText!!.text = translatedName
    }

    private fun setView() {
        progressBar.visibility = View.INVISIBLE
        issuingCountryTextView.visibility = View.VISIBLE

        selectedCountryDocuments.clear()
        setCountryInTextView()
        // Throws if selectedCountry has no entry in the hierarchy.
        val documentTypes: JSONArray =
            supportedDocumentTypesPerCountry.getJSONObject(selectedCountry)
                .getJSONArray("document_types")
        selectedCountryDocuments = MutableList(documentTypes.length()) {
            DocumentType.value(documentTypes.getString(it))
        }

        if (allowedTypes.isNotEmpty()) {
            // Narrows the country's documents to the allowed ones, keeping the server's order.
            selectedCountryDocuments.retainAll(allowedTypes)
        }

        // Countries without document recognition get clickable rows, because a specific document
        // has to be chosen there.
        val suggestRemoteCapture = !countriesSupportingDocumentRecognition.contains(selectedCountry)
        documentTypesAdapter = DocumentTypeListAdapter(
            supportedDocuments = selectedCountryDocuments,
            context = this,
            clickableStyle = suggestRemoteCapture,
            onItemSelectedListener = { position ->
                selectedDocument = selectedCountryDocuments[position]
                publisher?.publish(
                    DocTypeSelected(selectedDocument!!.description())
                )
                startButton.isEnabled = true

                for (it in documentTypesAdapter.itemCount - 1 downTo 0) {
                    if (it != position) {
                        documentTypesAdapter.notifyItemChanged(it)
                    }
                }

            }
        )

        documentTypesRecyclerView = findViewById<RecyclerView>(R.id.supported_documents).apply {
            layoutManager = viewManager
            adapter = documentTypesAdapter
        }

        // No document is preselected here, so onStartClicked takes the any-document capture path.
        if (countriesSupportingDocumentRecognition.contains(selectedCountry)) {
            allowedDocumentsTextView.text =
                getString(R.string.onboarding_doc_country_selector_allowed_documents)
            startButton.isEnabled = true
        } else {
            allowedDocumentsTextView.text =
                getString(R.string.onboarding_doc_country_selector_document_type)
            startButton.isEnabled = false
            // A single remaining document is picked automatically, so the user need not tap it.
            if (selectedCountryDocuments.size == 1) {
                selectedDocument = selectedCountryDocuments[0]
                startButton.isEnabled = true
            } else {
                startButton.isEnabled = false
            }
        }
    }

    /**
     * Scans entries in order and returns the first key whose value equals target, or null. With
     * duplicate values, the key returned depends on HashMap iteration order.
     */
    private fun <K, V> Map<K, V>.getKey(target: V): K? {
        return entries.find { target == it.value }?.key
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The selection is cleared and start disabled before setView works out both again for the
        // current country.
        selectedDocument = null
        startButton.isEnabled = false

        if (requestCode == countryActivityRequestCode) {
            // A cancelled picker keeps the previous country, but the view is still rebuilt.
            if (resultCode == RESULT_OK) {
                selectedCountry = data?.getStringExtra("issuingCountry")!!
                publisher?.publish(DocCountrySelected(selectedCountry))
            }
            setView()
        } else {
            // Any capture result other than cancelled finishes with RESULT_OK. It returns this
            // activity's own launch intent, not the data sent back.
            if (resultCode != RESULT_CANCELED) {
                setResult(RESULT_OK, intent)
                finish()
            }
            setView()
        }
    }

    /**
     * Finishes without setting a result, so the caller gets RESULT_CANCELED.
     */
    override fun onBackPressed() {
        publisher?.publish(BackPressed(OnboardingScreen.DOC_RECOGNITION_SELECTOR.getString()))
        finish()
    }

    /**
     * DocReadStarted is published on every click. With a chosen document, the intermediate stage
     * gets a DocumentConfig that uses the country for both country arguments. With none chosen,
     * the any-document capture gets the country and allowedTypes to choose from there.
     */
    fun onStartClicked(view: View) {
        publisher?.publish(DocReadStarted())
        selectedDocument?.let {
            val issuingCountry: String = selectedCountry

            val intent = Intent(this, IntermediateDocumentStageActivity::class.java)
            intent.putExtra("client", onboardingClient)
            intent.putExtra(
                "clientConfig",
                Gson().toJson(clientConfig)
            )

            val documentConfig =
                DocumentConfig(it, null, issuingCountry, issuingCountry, null)
            intent.putExtra("documentConfig", documentConfig)
            intent.putExtra("documentStageConfig", documentStageConfig)
            intent.putExtra("askForPermission", askForPermission)
            startActivityForResult(intent, documentActivityRequestCode)

        } ?: run {
            // Reached when the selected country supports document recognition and no row has been
            // tapped.
            val intent = Intent(this, AnyDocumentCaptureActivity::class.java)
            intent.putExtra("client", onboardingClient)
            intent.putExtra(
                "clientConfig",
                Gson().toJson(clientConfig)
            )

            intent.putExtra("issuingCountry", selectedCountry)
            intent.putExtra("documentStageConfig", documentStageConfig)
            intent.putExtra("askForPermission", askForPermission)
            intent.putExtra("allowedTypes", allowedTypes)
            startActivityForResult(intent, documentActivityRequestCode)
        }
    }

    /**
     * onActivityResult tells the country picker apart by countryActivityRequestCode. Any other
     * request code is treated as the capture flow.
     */
    companion object {
        private const val countryActivityRequestCode = 4
        /**
         * onActivityResult never compares against this value. Any code other than
         * countryActivityRequestCode counts as a capture result.
         */
        private const val documentActivityRequestCode = 2
    }
}
