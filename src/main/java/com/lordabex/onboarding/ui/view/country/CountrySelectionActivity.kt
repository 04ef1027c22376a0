/*
 * Lets the user pick an issuing country from a list supplied by the starting Intent and returns
 * the choice as the activity result. onCreate reads translated country names and a name-to-code
 * map from the extras, binds both to a CountrySelectionAdapter, and makes every keystroke in the
 * search view fuzzy-filter the list. When a row is clicked the adapter calls
 * onCountryButtonAdapter, which returns the country code under issuingCountry with RESULT_OK and
 * finishes.
 */
package com.lordabex.onboarding.ui.view.country

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordabex.onboarding.R
import com.willowtreeapps.fuzzywuzzy.diffutils.FuzzySearch

class CountrySelectionActivity : AppCompatActivity() {
    private lateinit var viewManagerCountries: LinearLayoutManager
    private lateinit var countryViewAdapter: CountrySelectionAdapter
    private lateinit var recyclerViewCountries: RecyclerView
    private lateinit var countrySearchView: SearchView
    private var availableTranslatedCountries = ArrayList<String>()
    private var availableTranslatedCorrespondences = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country)
        viewManagerCountries = LinearLayoutManager(this)

        // Both extras are required, and the !! throws when either is missing. The map must hold
        // every listed name as a key, because the adapter looks codes up by name with !!.
        availableTranslatedCountries =
            intent.getStringArrayListExtra("availableTranslatedCountries")!!
        availableTranslatedCorrespondences =
            intent.getSerializableExtra("availableTranslatedCorrespondences")!! as HashMap<String, String>
        setCountryViewAdapter()

        countrySearchView = findViewById(R.id.country_search_view)
        countrySearchView.queryHint = getString(android.R.string.search_go)
        countrySearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                filter(newText.toString())
                return false
            }
        })
    }

    fun onCountryButtonAdapter(countrySelected: String) {
        hideSoftKeyBoard()
        setResult(RESULT_OK, Intent().putExtra("issuingCountry", countrySelected))
        finish()
    }

    /**
     * Blank text restores the full list. Otherwise FuzzySearch scores each name against the text,
     * drops those below 70 and orders the rest by descending score. The result is a new list, so
     * the full list stays intact for later queries.
     */
    private fun filter(text: String) {
        val filteredlist = if (text.isBlank()) {
            availableTranslatedCountries
        } else {
            ArrayList(FuzzySearch
                .extractSorted(text, availableTranslatedCountries, 70)
                .map { item -> item.string!! })
        }
        countryViewAdapter.filterList(filteredlist)
    }

    /**
     * Hides the keyboard only while the input method accepts text; currentFocus!! expects a
     * focused view in that case, normally the search field.
     */
    private fun hideSoftKeyBoard() {
        val imm: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText) {
            imm.hideSoftInputFromWindow(
                currentFocus!!.windowToken,
                0
            )
        }
    }

    /**
     * The adapter starts with the same list instance as availableTranslatedCountries, until the
     * first filter hands it a new one.
     */
    private fun setCountryViewAdapter() {
        countryViewAdapter = CountrySelectionAdapter(
            this,
            availableTranslatedCountries,
            availableTranslatedCorrespondences
        )

        recyclerViewCountries = findViewById<RecyclerView>(R.id.countries).apply {
            setHasFixedSize(false)
            layoutManager = viewManagerCountries
            adapter = countryViewAdapter
        }

        recyclerViewCountries.addItemDecoration(
            DividerItemDecoration(
                recyclerViewCountries.context,
                DividerItemDecoration.VERTICAL
            )
        )

        countryViewAdapter.notifyDataSetChanged()
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    override fun onBackPressed() {
        finish()
    }
}
