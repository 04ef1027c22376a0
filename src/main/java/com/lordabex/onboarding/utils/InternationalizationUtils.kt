/*
 * Turns the server's country codes into display names and flag emoji, and document types and sides
 * into localized strings. Every country lookup goes through alpha2. alpha2 first tries the
 * correspondences given to setListOfCorrespondences and then scans the platform's ISO country list
 * for a matching three-letter code. Until setListOfCorrespondences is called the map is empty and
 * only that scan works, so an "other" entry is not recognised.
 */
package com.lordabex.onboarding.utils

import android.content.Context
import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.DocumentSide
import com.lordabex.onboarding.api.DocumentType
import org.json.JSONObject
import java.util.Locale

/**
 * Names of countries, document types and sides. The server names countries by its own codes
 * (ISO 3166 alpha-3); its correspondences map each code to the alpha-2 code, or to "other" for the
 * code that stands for any other country.
 */
object InternationalizationUtils {
    private var correspondences = JSONObject()

    fun setListOfCorrespondences(correspondences: JSONObject) {
        this.correspondences = correspondences
    }

    private fun alpha2(countryCode: String): String? {
        // A missing or blank entry falls through to the scan below.
        correspondences.optString(countryCode).takeIf { it.isNotEmpty() }?.let { return it }
        return Locale.getISOCountries().firstOrNull {
            // isO3Country can throw MissingResourceException for some regions; those regions count
            // as no match.
            try { Locale("", it).isO3Country == countryCode } catch (e: Exception) { false }
        }
    }

    fun translateCountryName(countryCode: String, context: Context): String {
        // A code that cannot be resolved is shown exactly as the server sent it.
        val code = alpha2(countryCode) ?: return countryCode
        if (code.equals("other", true)) return context.getString(R.string.onboarding_country_selector_other)
        // The name is in the default locale; if the platform has none, the raw server code is
        // shown.
        return Locale("", code).displayCountry.ifEmpty { countryCode }
    }

    /** The flag of a country as its two regional indicator symbols; empty when the country is unknown. */
    fun toFlagEmoji(countryCode: String): String {
        val code = alpha2(countryCode)?.uppercase() ?: return ""
        // Guards against a correspondence such as "other" that is not two letters, which would
        // give no real flag.
        if (code.length != 2 || !code.all { it in 'A'..'Z' }) return ""
        // Each letter is offset from regional indicator A: "ES" gives 0x1F1E6+4 = U+1F1EA and
        // 0x1F1E6+18 = U+1F1F8.
        return code.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }

    fun documentTypeToAndroidString(context: Context, type: DocumentType): String = context.getString(
        when (type) {
            DocumentType.IDCARD -> R.string.onboarding_sides_title_id_card
            DocumentType.DRIVERLICENSE -> R.string.onboarding_sides_title_driver_license
            DocumentType.RESIDENCEPERMIT -> R.string.onboarding_sides_title_residence_permit
            DocumentType.PASSPORT -> R.string.onboarding_sides_title_passport
            DocumentType.HEALTHINSURANCECARD -> R.string.onboarding_sides_title_health_insurance_card
            DocumentType.DOCUMENT -> R.string.onboarding_sides_title_document
        }
    )

    /**
     * A passport is always named by its info page whatever the side; for other types a null side
     * counts as front.
     */
    fun documentSideToAndroidString(context: Context, side: DocumentSide?, type: DocumentType): String =
        if (type == DocumentType.PASSPORT) context.getString(R.string.onboarding_sides_info_page)
        else context.getString(if (side == DocumentSide.BACK) R.string.onboarding_sides_back else R.string.onboarding_sides_front)
}
