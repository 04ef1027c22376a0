/*
 * Builds a clickable horizontal row with a flag text and a name text, using 16 dp padding;
 * configure fills both texts after construction.
 */
package com.lordabex.onboarding.ui.components

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView

/** A row of a country list: the country's flag (when [showFlag]) and its name. */
class CountryListItem(context: Context, private val showFlag: Boolean) : LinearLayout(context) {
    private val flag = TextView(context)
    private val name = TextView(context)

    init {
        orientation = HORIZONTAL
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        isClickable = true
        flag.setPadding(0, 0, padding, 0)
        // The flag view is always created and filled by configure, but it is added to the row only
        // when showFlag is set.
        if (showFlag) addView(flag)
        addView(name)
    }

    fun configure(countryName: String, countryFlag: String = "") {
        name.text = countryName
        flag.text = countryFlag
    }

    fun backgroundColor(color: Int) = setBackgroundColor(color)
}
