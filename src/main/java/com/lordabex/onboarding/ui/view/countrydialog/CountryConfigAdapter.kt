package com.lordabex.onboarding.ui.view.countrydialog

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lordabex.onboarding.R
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.new_.doccountryselector.action.DocCountrySelected
import com.lordabex.onboarding.ui.components.CountryListItem
import com.lordabex.onboarding.utils.InternationalizationUtils

/**
 * Adapter of CountryConfigDialog to select the country.
 */
class CountryConfigAdapter(
    private val context: Context,
    private var listCountries: ArrayList<String>,
    private val countryToCodeMap: HashMap<String, String>,
) : RecyclerView.Adapter<CountryConfigAdapter.CountryViewHolder?>() {
    private var publisher: IEventPublisher? = EventPublisher.getInstance()
    /**
     * Adapter position of the chosen country; -1 means no row is selected.
     */
    var mSelectedItem = -1

    // This method creates a new CountryListItem to fill the recycler view
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val countryListItem: CountryListItem = CountryListItem(context, true)
        countryListItem.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        return CountryViewHolder(countryListItem)
    }

    // This method will define the name of the current country and the flag together with its background color depending on whether it was already selected.
    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        val currentCountryName = listCountries[position]
        // Every name in listCountries must have an entry in countryToCodeMap, or this throws.
        val currentCountryCode = countryToCodeMap[listCountries[position]]!!
        val currentFlag = InternationalizationUtils.toFlagEmoji(currentCountryCode)

        holder.countryListItem.configure(currentCountryName, currentFlag)
        if (mSelectedItem != position) {
            holder.countryListItem
                .backgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.countrySelectionViewBackgroundColor
                    )
                )
        } else {
            // The selection event is sent each time the selected row is bound, not only when it is
            // clicked.
            publisher?.publish(DocCountrySelected(currentCountryCode))
            holder.countryListItem.backgroundColor(Color.LTGRAY)
        }
        // Holders are never returned to the recycled pool.
        holder.setIsRecyclable(false)

        holder.countryListItem.setOnClickListener {
            holder.countryListItem.backgroundColor(Color.GRAY)
            // Reads the position at click time rather than capturing it, since the list can change
            // after binding.
            val code = countryToCodeMap[listCountries[holder.adapterPosition]]!!
            (context as CountryConfigDialog).onCountryButtonAdapter(code)
            mSelectedItem = holder.adapterPosition
            // Rebinds every row, so the previous choice gets the default background and the new
            // one turns light gray.
            notifyDataSetChanged()
        }
    }

    // This method returns the number of elements in the array
    override fun getItemCount(): Int {
        return listCountries.size
    }

    // Replaces the displayed countries with the given filtered list.
    fun filterList(filteredList: ArrayList<String>) {
        // From here on, positions, including mSelectedItem, index the filtered list. The chosen
        // country keeps its selection at its new position, or none when it is filtered out.
        mSelectedItem = listCountries.getOrNull(mSelectedItem)?.let { filteredList.indexOf(it) } ?: -1
        listCountries = filteredList
        notifyDataSetChanged()
    }

    class CountryViewHolder(val countryListItem: CountryListItem) :
        RecyclerView.ViewHolder(countryListItem)
}
