/*
 * Binds country names to CountryListItem rows, highlights the selected row, and reports choices. A
 * click publishes DocCountrySelected with the code from countryToCodeMap, hands that code to the
 * hosting CountrySelectionActivity, records the position in mSelectedItem and rebinds every row.
 * filterList swaps in a new list of names while keeping the selection on the same country.
 */
package com.lordabex.onboarding.ui.view.country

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

class CountrySelectionAdapter(
    private val context: Context,
    private var listCountries: ArrayList<String>,
    private var countryToCodeMap: HashMap<String, String>
)
    : RecyclerView.Adapter<CountrySelectionAdapter.CountryViewHolder>() {
    /**
     * Position of the selected row within listCountries, or -1 when no row is selected.
     */
    var mSelectedItem = -1
    private var publisher: IEventPublisher? = EventPublisher.getInstance()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        // Rows are built in code rather than inflated, and each fills the list's width.
        val view = CountryListItem(context, false).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }
        return CountryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        val isSelected = position == mSelectedItem

        holder.countryListItem.configure(listCountries[position])

        holder.countryListItem.backgroundColor(
            if (!isSelected) ContextCompat.getColor(
                context,
                R.color.countrySelectionViewBackgroundColor
            )
            else {
                // The selected row publishes DocCountrySelected every time it is bound, including
                // after each notifyDataSetChanged.
                publisher?.publish(DocCountrySelected(countryToCodeMap[listCountries[position]]!!))
                Color.LTGRAY
            }
        )

        // Marking holders non-recyclable keeps each bound view out of the reuse pool.
        holder.setIsRecyclable(false)

        // Reads adapterPosition at click time, so the code matches the row's current place after
        // filtering. The context must be a CountrySelectionActivity, or the cast throws.
        holder.countryListItem.setOnClickListener {
            holder.countryListItem.backgroundColor(Color.GRAY)
            val countryCode = countryToCodeMap[listCountries[holder.adapterPosition]]!!
            publisher?.publish(DocCountrySelected(countryCode))
            (context as CountrySelectionActivity).onCountryButtonAdapter(
               countryCode
            )
            mSelectedItem = holder.adapterPosition
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return listCountries.size
    }

    class CountryViewHolder(val countryListItem: CountryListItem) : RecyclerView.ViewHolder(countryListItem)

    /**
     * Example: if the selected name sits at 5 in the old list and at 2 in filteredList,
     * mSelectedItem becomes 2. With -1, getOrNull returns null and the selection stays -1.
     */
    fun filterList(filteredList: ArrayList<String>) {
        /**
         * Positions and mSelectedItem now index into the filtered list. The chosen country keeps
         * its selection at its new position, or none when it is filtered out.
         */
        mSelectedItem = listCountries.getOrNull(mSelectedItem)?.let { filteredList.indexOf(it) } ?: -1
        listCountries = filteredList
        notifyDataSetChanged()
    }
}
