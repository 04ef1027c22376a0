/*
 * Builds one row of the step selector from an onboarding stage; the caller fills the title, icon,
 * icon background and text appearance through four separate setters. Blocked is not stored
 * anywhere. It is worked out from forceStagesOrder together with the stage being neither completed
 * nor active, and the grey icon circle and the 0.4 title alpha both use that same test.
 */
package com.lordabex.onboarding.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.stages.OnboardingStage
import com.lordabex.onboarding.stages.TypeStage
import com.lordabex.onboarding.ui.view.selection.SelectionCountryDocumentListItem
import com.lordabex.onboarding.utils.InternationalizationUtils

/**
 * A row of the step selector: the stage's icon on a circle that tells its state (green done, blue
 * to do, grey blocked) and its title, dimmed when blocked.
 */
class StatusListItem(context: Context) : LinearLayout(context) {
    private val icon = ImageView(context)
    private val title = TextView(context)

    init {
        orientation = HORIZONTAL
        val padding = dp(16)
        setPadding(padding, padding, padding, padding)
        isClickable = true
        icon.setPadding(dp(8), dp(8), dp(8), dp(8))
        addView(icon, LayoutParams(dp(48), dp(48)))
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = padding
            gravity = android.view.Gravity.CENTER_VERTICAL
        })
    }

    /**
     * Converts dp to whole pixels for this screen's density, truncating; 16 dp at density 2.75
     * gives 44 px.
     */
    private fun dp(value: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    fun setStageTitle(context: Context, stage: OnboardingStage) {
        // Document stages fall to the else branch, which needs stage.documentType to be set for
        // them.
        title.text = when (stage.typeStage) {
            TypeStage.SELFIE -> context.getString(R.string.onboarding_stage_selfie)
            TypeStage.SELFIE_WITH_CHALLENGE -> context.getString(R.string.onboarding_stage_selfie_with_challenge)
            // The stage's own otdTitle, when set, takes the place of the generic string.
            TypeStage.OTHER_TRUSTED_DOCUMENT -> stage.otdTitle ?: context.getString(R.string.onboarding_stage_other_trusted_document)
            TypeStage.ANY_DOCUMENT -> context.getString(R.string.onboarding_stage_any_document)
            else -> InternationalizationUtils.documentTypeToAndroidString(context, stage.documentType!!)
        }
    }

    fun setStageIconDrawable(typeStage: TypeStage) {
        icon.setImageResource(
            when (typeStage) {
                TypeStage.SELFIE, TypeStage.SELFIE_WITH_CHALLENGE -> android.R.drawable.ic_menu_camera
                TypeStage.OTHER_TRUSTED_DOCUMENT -> android.R.drawable.ic_menu_upload
                // ANY_DOCUMENT has no type in documentTypeOf, so it uses the generic DOCUMENT
                // icon; the else branch is left with the five document stages, whose type is
                // non-null.
                TypeStage.ANY_DOCUMENT -> SelectionCountryDocumentListItem.iconOf(DocumentType.DOCUMENT)
                else -> SelectionCountryDocumentListItem.iconOf(TypeStage.documentTypeOf(typeStage)!!)
            }
        )
    }

    /** The state the row shows: done, blocked (only when the order is forced) or to do. */
    private fun stateColor(forceStagesOrder: Boolean, stage: OnboardingStage) = when {
        // Completed is tested first, so a completed stage shows green even when it is not active.
        stage.isCompleted -> context.getColor(R.color.onboardingColorGreen)
        forceStagesOrder && !stage.isActive -> Color.LTGRAY
        else -> context.getColor(R.color.onboardingColorPrimary)
    }

    fun setStageIconBackgroundDrawable(forceStagesOrder: Boolean, stage: OnboardingStage) {
        icon.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(stateColor(forceStagesOrder, stage))
        }
    }

    fun setTextAppearance(context: Context, resId: Int, stage: OnboardingStage, forceStagesOrder: Boolean) {
        title.setTextAppearance(resId)
        // This is the same test as the grey circle: the title is dimmed only when the stage is not
        // completed, the order is forced and the stage is not active.
        title.alpha = if (!stage.isCompleted && forceStagesOrder && !stage.isActive) 0.4f else 1f
    }
}
