/*
 * Builds a card for one document type in the selection list, with an icon and a localised title
 * that the caller sets. The step selector rows also use the companion's iconOf for their document
 * icons. Selection shows as the icon's circle colour together with the view's isSelected flag, and
 * both are set in the same call.
 */
package com.lordabex.onboarding.ui.view.selection

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.utils.InternationalizationUtils

/** A document type of the selection list; a [clickableStyle] row can be chosen. */
class SelectionCountryDocumentListItem(context: Context, clickableStyle: Boolean) : CardView(context) {
    private val icon = ImageView(context)
    private val title = TextView(context)

    init {
        // All sizes come from one 12 dp unit: the icon box is four units (48 dp) and its inner
        // padding is half a unit.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        // A card built without clickableStyle only shows the type and does not take taps.
        isClickable = clickableStyle
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding, padding, padding)
        }
        icon.setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
        row.addView(icon, LinearLayout.LayoutParams(padding * 4, padding * 4))
        row.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginStart = padding
            gravity = android.view.Gravity.CENTER_VERTICAL
        })
        addView(row)
    }

    fun setDocTypeTitle(context: Context, documentType: DocumentType) {
        title.text = InternationalizationUtils.documentTypeToAndroidString(context, documentType)
    }

    fun setDocTypeIconDrawable(documentType: DocumentType) = icon.setImageResource(iconOf(documentType))

    companion object {
        /** The template of a document type's front, its icon in lists. */
        fun iconOf(documentType: DocumentType) = when (documentType) {
            // This when is an expression over the enum with no else, so every DocumentType must
            // have an icon here or the code does not compile.
            DocumentType.PASSPORT -> R.drawable.onboarding_passport_template_no_frame
            DocumentType.DRIVERLICENSE -> R.drawable.onboarding_front_driver_license_no_frame
            DocumentType.RESIDENCEPERMIT -> R.drawable.onboarding_front_resident_permit_template_no_frame
            DocumentType.HEALTHINSURANCECARD -> R.drawable.onboarding_front_health_insurance_card_template_no_frame
            DocumentType.DOCUMENT -> R.drawable.onboarding_vertical_front_document_no_frame
            DocumentType.IDCARD -> R.drawable.onboarding_front_id_template_no_frame
        }
    }

    /** The selected row's icon sits on a green circle, the others on a grey one. */
    fun setIconBackgroundDrawable(isSelected: Boolean) {
        icon.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(if (isSelected) R.color.onboardingColorGreen else R.color.countrySelectionViewSelectedColor))
        }
        // The view's own selected flag is kept in step with the circle colour.
        this.isSelected = isSelected
    }
}
