/*
 * Keeps a process-wide font theme number, usually read from the host's style through
 * getOnboardingFontTheme, and applies it to text views as a platform typeface family in bold or
 * normal weight. The theme must be set before views are styled; views styled earlier keep the old
 * family.
 */
package com.lordabex.onboarding.utils

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import com.lordabex.onboarding.R

enum class FontType { BOLD, REGULAR }

/** Applies the host's font theme: 0 keeps the default sans-serif, 1 uses serif, 2 monospace. */
object FontUtil {
    private var fontTheme = 0

    fun setFontTheme(fontTheme: Int) {
        this.fontTheme = fontTheme
    }

    fun setFontAppearance(textView: TextView, fontType: FontType) {
        // Any value other than 1 or 2, including a negative one, falls back to sans-serif.
        val family = when (fontTheme) {
            1 -> Typeface.SERIF
            2 -> Typeface.MONOSPACE
            else -> Typeface.SANS_SERIF
        }
        textView.typeface = Typeface.create(family, if (fontType == FontType.BOLD) Typeface.BOLD else Typeface.NORMAL)
    }
}

/** The fontTheme of the onboardingFontTheme style, which a host app may override; 0 when unset. */
fun getOnboardingFontTheme(context: Context): Int = try {
    val attributes = context.obtainStyledAttributes(R.style.onboardingFontTheme, intArrayOf(R.attr.fontTheme))
    // The attribute is read as a string and parsed, so a non-numeric value throws
    // NumberFormatException and the catch below returns 0.
    val theme = attributes.getString(0)?.toInt() ?: 0
    attributes.recycle()
    theme
} catch (e: Exception) {
    0
}
