/*
 * Shows the supported document types as RecyclerView rows, binding each row's title, icon and icon
 * background from its DocumentType. When clickableStyle is set, tapping a row makes it the single
 * selected row, rebinds the old and new rows, and passes the tapped position to
 * onItemSelectedListener. With exactly one document type its icon background is drawn as selected
 * whatever the selection.
 */
package com.lordabex.onboarding.ui.view.selection

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.api.DocumentType

internal class DocumentTypeListAdapter(
    private val supportedDocuments: List<DocumentType>,
    private val context: Context,
    private val clickableStyle: Boolean,
    private val onItemSelectedListener: (Int) -> Unit
) : RecyclerView.Adapter<DocumentTypeListAdapter.StageViewHolder>() {

    /**
     * -1 marks that no row has been tapped yet, so no position matches it when binding.
     */
    private var selectedItemPosition: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StageViewHolder {
        val listItem = SelectionCountryDocumentListItem(context, clickableStyle)
        listItem.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        return StageViewHolder(listItem)
    }

    override fun onBindViewHolder(holder: StageViewHolder, position: Int) {

        // The listener is set again on every bind, so the captured position is always the one this
        // holder currently shows.
        if (clickableStyle) holder.listItem.setOnClickListener {
            val lastSelectedPosition = selectedItemPosition

            selectedItemPosition = position

            // Rebinding both rows moves the highlight: selected 2, tap 4, then row 2 redraws
            // unselected and row 4 selected.
            notifyItemChanged(lastSelectedPosition)
            notifyItemChanged(selectedItemPosition)
            onItemSelectedListener.invoke(position)
        }

        holder.listItem.setDocTypeTitle(context, supportedDocuments[position])
        holder.listItem.setDocTypeIconDrawable(supportedDocuments[position])
        if (supportedDocuments.size == 1) {
            holder.listItem.setIconBackgroundDrawable(isSelected = true)
        } else {
            holder.listItem.setIconBackgroundDrawable(isSelected = position == selectedItemPosition)
        }

        holder.listItem.setCardElevation(0f)
    }

    override fun getItemCount(): Int {
        return supportedDocuments.size
    }

    class StageViewHolder internal constructor(val listItem: SelectionCountryDocumentListItem) :
        RecyclerView.ViewHolder(listItem)
}
