/*
 * Shows a searchable list of the countries that issue the document type named by the launching
 * intent, and returns the user's pick to the caller. onCreate reads the client and stage, then
 * fetches the supported-documents JSON. On success, the country codes for the stage are
 * translated, sorted and handed to an adapter, and typing in the search box refilters them by
 * fuzzy match. The adapter reports a tap through onCountryButtonAdapter, and onContinueButton
 * finishes with the choice. A failed load shows a retry button, and an invalid token ends the
 * screen with ONBOARDING_ERROR.
 */
package com.lordabex.onboarding.ui.view.countrydialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.di.OnboardingScreen
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocCountrySearched
import com.lordabex.onboarding.events.new_.doccountryselector.screen.DocRecognitionSelector
import com.lordabex.onboarding.stages.TypeStage
import com.lordabex.onboarding.utils.FontType
import com.lordabex.onboarding.utils.FontUtil
import com.lordabex.onboarding.utils.InternationalizationUtils
import com.lordabex.onboarding.utils.ONBOARDING_ERROR
import com.willowtreeapps.fuzzywuzzy.diffutils.FuzzySearch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class CountryConfigDialog : AppCompatActivity() {

    private lateinit var onboardingClient: OnboardingClient
    private lateinit var recyclerViewCountries: RecyclerView
    private lateinit var editText: EditText
    private lateinit var viewManagerCountries: LinearLayoutManager
    private lateinit var countryViewAdapter: CountryConfigAdapter
    private lateinit var listOfCountries: String
    private lateinit var listOfCountriesJSONArray: JSONArray
    private lateinit var jsonOfCorrespondences: JSONObject
    private lateinit var listOfAvailableIdCardCountries: JSONArray
    private lateinit var listOfAvailableDriverLicenseCountries: JSONArray
    private lateinit var listOfAvailableResidencePermitCountries: JSONArray
    private lateinit var listOfAvailableHealthInsuranceCardCountries: JSONArray
    /**
     * Sorted display names, filled by setListOfCountries; the adapter is given this same list, and
     * filter returns it unchanged for blank input.
     */
    private val availableTranslatedCountries = ArrayList<String>()
    /**
     * Translated name to server country code; if two codes translate to the same name, the later
     * code wins.
     */
    private val availableTranslatedCorrespondences = HashMap<String, String>()
    private lateinit var continueButton: Button
    /**
     * Set only by onCountryButtonAdapter, so it must run before onContinueButton reads it.
     */
    private lateinit var countrySelected: String
    private var typeStage: TypeStage? = null
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    private lateinit var buttonRetry: Button
    /**
     * Nullable, so each publish is skipped when no instance is available.
     */
    private var publisher: IEventPublisher? = EventPublisher.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_country)
        // Both extras are required: a missing client or stage throws here, and a stage string that
        // is not a TypeStage name makes valueOf throw.
        onboardingClient = intent.getParcelableExtra<OnboardingClient>("onboardingClient")!!
        typeStage = TypeStage.valueOf(intent.getStringExtra("typeStage")!!)
        continueButton = findViewById(R.id.button_continue)
        progressBar = findViewById(R.id.progress_bar_country_dialog)
        errorTextView = findViewById(R.id.errorTextView)
        buttonRetry = findViewById(R.id.buttonRetry)
        // The error text and retry button stay hidden until a load fails.
        errorTextView.visibility = View.INVISIBLE
        buttonRetry.visibility = View.INVISIBLE

        getSupportedDocuments()

        FontUtil.setFontAppearance(continueButton, FontType.REGULAR)

        viewManagerCountries = LinearLayoutManager(this)
        editText = findViewById(R.id.edittext)
        // Hidden while loading; the success branch of getSupportedDocuments shows it once the
        // adapter has data.
        editText.visibility = View.INVISIBLE
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Every edit refilters from the full list, so deleting characters widens the
                // results again.
                filter(s.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int,
            ) {}

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int,
            ) {}
        })
    }

    override fun onStart() {
        super.onStart()

        // Sent on each start, so returning to this screen logs the view again.
        publisher?.publish(DocRecognitionSelector())
    }

    /**
     * Callback from the adapter when a row is tapped; it keeps the value the adapter passes and
     * reveals the continue button.
     */
    fun onCountryButtonAdapter(countrySelected: String) {
        hideSoftKeyBoard()
        this.countrySelected = countrySelected
        continueButton.visibility = View.VISIBLE
    }

    fun onContinueButton(v: View) {
        publisher?.publish(DocCountrySearched())

        val intent = Intent()
        // The caller receives the stored selection under "issuingCountry", with RESULT_OK.
        intent.putExtra("issuingCountry", countrySelected)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Translates each code, keys the map by the translated name, then appends the sorted names to
     * the shared list.
     */
    private fun setListOfCountries(availableCountries: JSONArray) {
        val numCountries = availableCountries.length()
        for (i in 0 until numCountries) {
            val currentCountry = availableCountries.getString(i)
            val translatedCountry = InternationalizationUtils.translateCountryName(currentCountry, this)
            availableTranslatedCorrespondences[translatedCountry] = currentCountry
        }
        availableTranslatedCountries.addAll(availableTranslatedCorrespondences.keys)
        availableTranslatedCountries.sort()
        // The "other" entry, when the server listed it, is removed, then put at index 0, so it
        // appears once at the top. For example, sorted [Austria, Other, Spain] becomes [Other,
        // Austria, Spain]. Unlisted, it has no code to return and is left out.
        if (availableTranslatedCountries.remove(getString(R.string.onboarding_country_selector_other))) {
            availableTranslatedCountries.add(0, getString(R.string.onboarding_country_selector_other))
        }

        // The device's own country, if supported, goes to the top of the list
        val deviceLocaleIso3Country = Locale.getDefault().isO3Country
        // An empty ISO3 country means the locale has no region, so no entry is promoted.
        if (deviceLocaleIso3Country != "") {
            val deviceCountry = InternationalizationUtils.translateCountryName(deviceLocaleIso3Country, this)
            // Moved to index 0 after "Other", so it sits above it: with device Spain, [Other,
            // Austria, Spain] becomes [Spain, Other, Austria].
            if (deviceCountry in availableTranslatedCountries) {
                availableTranslatedCountries.remove(deviceCountry)
                availableTranslatedCountries.add(0, deviceCountry)
            }
        }
    }

    /**
     * Blank text restores every country; otherwise only names scoring at least 70 against the text
     * are kept, highest score first.
     */
    private fun filter(text: String) {
        val filteredNames: ArrayList<String> = if (text.isBlank()) {
            availableTranslatedCountries
        } else {
            val extractedWithRatios = FuzzySearch.extractSorted(text, availableTranslatedCountries, 70)
            ArrayList(extractedWithRatios.map { e -> e.string!! })
        }
        // The adapter swaps in the new list, so the full list is never replaced here.
        countryViewAdapter.filterList(filteredNames)
    }

    private fun hideSoftKeyBoard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Only acts when the keyboard is accepting input; currentFocus must then be non-null for
        // its window token.
        if (imm.isAcceptingText) {
            imm.hideSoftInputFromWindow(
                currentFocus!!.windowToken,
                0
            )
        }
    }

    /**
     * Loads the document hierarchy asynchronously and switches the screen into the list, error or
     * finished state depending on the response.
     */
    private fun getSupportedDocuments() {
        onboardingClient.supportedDocuments { response ->
            when (response) {
                is OnboardingClient.Response.Success -> {
                    // Only status 200 counts as data; any other status in a Success response gets
                    // the same error view as a failure.
                    if (response.message.statusCode == 200) {
                        // The content is parsed again for each section; a missing "hierarchy",
                        // section or "issuing_countries" key throws JSONException inside this
                        // callback.
                        jsonOfCorrespondences =
                            JSONObject(response.message.content)
                                .getJSONObject("hierarchy")
                                .getJSONObject("correspondences")

                        // Handed over before setListOfCountries below translates the codes.
                        InternationalizationUtils.setListOfCorrespondences(jsonOfCorrespondences)

                        listOfAvailableDriverLicenseCountries =
                            JSONObject(response.message.content)
                                .getJSONObject("hierarchy")
                                .getJSONObject("driverlicense")
                                .getJSONArray("issuing_countries")

                        listOfAvailableIdCardCountries =
                            JSONObject(response.message.content)
                                .getJSONObject("hierarchy")
                                .getJSONObject("idcard")
                                .getJSONArray("issuing_countries")

                        listOfAvailableResidencePermitCountries =
                            JSONObject(response.message.content)
                                .getJSONObject("hierarchy")
                                .getJSONObject("residencepermit")
                                .getJSONArray("issuing_countries")

                        listOfAvailableHealthInsuranceCardCountries =
                            JSONObject(response.message.content)
                                .getJSONObject("hierarchy")
                                .getJSONObject("healthinsurancecard")
                                .getJSONArray("issuing_countries")

                        // The chosen array is turned into a string and parsed back into
                        // listOfCountriesJSONArray on the next line.
                        listOfCountries = getListOfCountries(typeStage!!)
                        listOfCountriesJSONArray = JSONArray(listOfCountries)

                        setListOfCountries(listOfCountriesJSONArray)

                        // The spinner gives way to the search box, and the adapter is built only
                        // after the names exist.
                        progressBar.visibility = View.INVISIBLE
                        editText.visibility = View.VISIBLE
                        setCountryViewAdapter()
                    } else {
                        progressBar.visibility = View.INVISIBLE
                        errorTextView.visibility = View.VISIBLE
                        buttonRetry.visibility = View.VISIBLE
                    }
                }
                is OnboardingClient.Response.Failure -> {
                    when (response.error) {
                        is OnboardingError.InvalidUserToken -> {
                            val intent = Intent()
                            intent.putExtra("onboardingError", OnboardingError.InvalidUserToken())
                            setResult(ONBOARDING_ERROR, intent)
                            finish()
                        }
                        else -> {
                            // Every other failure keeps the screen open with the retry option.
                            progressBar.visibility = View.INVISIBLE
                            errorTextView.visibility = View.VISIBLE
                            buttonRetry.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it shows the spinner again and repeats the
     * request.
     */
    fun retryGetSupportedDocuments(view: View) {
        progressBar.visibility = View.VISIBLE
        errorTextView.visibility = View.INVISIBLE
        buttonRetry.visibility = View.INVISIBLE

        getSupportedDocuments()
    }

    private fun setCountryViewAdapter() {
        // The adapter gets the same list and map objects, so later filterList calls and selections
        // use this data.
        countryViewAdapter = CountryConfigAdapter(
            this, availableTranslatedCountries, availableTranslatedCorrespondences
        )

        recyclerViewCountries = findViewById<RecyclerView>(R.id.countries)
            .apply {
                setHasFixedSize(false)
                layoutManager = viewManagerCountries
                adapter = countryViewAdapter
                addItemDecoration(
                    DividerItemDecoration(
                        this.context, DividerItemDecoration.VERTICAL
                    )
                )
            }
        // Tells the adapter to redraw now that it holds the loaded names.
        countryViewAdapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // Logs the back action for this screen before finishing; no result is set here.
        publisher?.publish(BackPressed(OnboardingScreen.DOC_COUNTRY_SELECTOR.string))

        finish()
    }

    /**
     * Picks the issuing-country array for the stage; any stage without its own branch falls back
     * to the driver-license countries.
     */
    private fun getListOfCountries(typeStage: TypeStage): String =
        when (typeStage) {
            TypeStage.ID_CARD -> listOfAvailableIdCardCountries.toString()
            TypeStage.DRIVER_LICENSE -> listOfAvailableDriverLicenseCountries.toString()
            TypeStage.RESIDENCE_PERMIT -> listOfAvailableResidencePermitCountries.toString()
            TypeStage.HEALTH_INSURANCE_CARD -> listOfAvailableHealthInsuranceCardCountries.toString()
            else -> listOfAvailableDriverLicenseCountries.toString()
        }
}
