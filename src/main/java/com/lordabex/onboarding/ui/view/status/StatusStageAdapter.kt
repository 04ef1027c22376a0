/*
 * Lists every configured onboarding stage as a status row, styling title, icon, background and
 * text from the stage and config.forceStagesOrder. Tapping a row hands its stage index to the
 * hosting StatusActivity, so the adapter needs that activity as its context.
 */
package com.lordabex.onboarding.ui.view.status

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.R
import com.lordabex.onboarding.config.OnboardingConfig
import com.lordabex.onboarding.stages.OnboardingStage
import com.lordabex.onboarding.ui.components.StatusListItem

internal class StatusStageAdapter(
    private val config: OnboardingConfig,
    private val context: Context
) : RecyclerView.Adapter<StatusStageAdapter.StageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StageViewHolder {
        val listItem = StatusListItem(context)
        listItem.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        return StageViewHolder(listItem)
    }

    /**
     * The adapter position indexes config.onboardingStages directly, so rows appear in stage
     * order.
     */
    override fun onBindViewHolder(holder: StageViewHolder, stageNumber: Int) {
        val stage: OnboardingStage = config.onboardingStages[stageNumber]

        holder.statusListItem.setStageTitle(context, stage)
        holder.statusListItem.setStageIconDrawable(stage.typeStage)
        holder.statusListItem.setStageIconBackgroundDrawable(config.forceStagesOrder, stage)
        holder.statusListItem.setTextAppearance(context, R.style.statusViewCardTextAppearance, stage, config.forceStagesOrder)

        // The cast throws ClassCastException when context is not a StatusActivity, for example an
        // application context.
        holder.statusListItem.setOnClickListener {
            (context as StatusActivity).onStageClicked(stageNumber)
        }
    }

    override fun getItemCount(): Int {

        // Row count follows the config's stage list.
        return config.onboardingStages.size
    }

    class StageViewHolder internal constructor(val statusListItem: StatusListItem) :
        RecyclerView.ViewHolder(statusListItem)
}
