/*
 * Leaves no divider gap below the last row of a RecyclerView, keeping DividerItemDecoration's gap
 * below every other row.
 */
package com.lordabex.onboarding.utils

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

/** A divider between the rows, and none after the last one. */
class SimpleDividerItemDecoration(context: Context, orientation: Int) : DividerItemDecoration(context, orientation) {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // state.itemCount is the item count of the current layout pass, so the row that is last in
        // that pass gets an empty offset.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.setEmpty()
        } else {
            super.getItemOffsets(outRect, view, parent, state)
        }
    }
}
