/*
 * Lays out a grid whose span count is the space across the scroll direction divided by a fixed
 * column width. setColumnWidth stores a new positive width and raises a flag. The next
 * onLayoutChildren then recomputes the spans once, clears the flag and hands off to
 * GridLayoutManager.
 */
package com.syviNia.eScanLockdown.utilities

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AutoFitGridLayoutManager(mContext: Context, columnWidth: Int) :
    GridLayoutManager(mContext, 1) {
    private var columnWidth = 0
    private var columnWidthChanged = true // Flag to indicate that the column width has changed

    init {
        setColumnWidth(columnWidth)
    }

    fun setColumnWidth(newColumnWidth: Int) {
        // Zero, negative or unchanged widths are ignored, so they never force a recompute.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth
            columnWidthChanged = true
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        if (columnWidthChanged && columnWidth > 0) {
            var totalSpace: Int
            if (orientation == VERTICAL) {
                totalSpace = width - paddingRight
                totalSpace -= paddingLeft
            } else {
                totalSpace = height - paddingTop
                totalSpace -= paddingBottom
            }
            // Example: width 1080, padding 40 on each side and column width 300 gives 1000/300 = 3
            // spans. max keeps at least one span when the space is narrower than a column.
            val spanCount = Math.max(1, totalSpace / columnWidth)
            setSpanCount(spanCount)
            columnWidthChanged = false
        }
        super.onLayoutChildren(recycler, state)
    }
}
