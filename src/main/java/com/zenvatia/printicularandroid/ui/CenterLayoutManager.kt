package com.zenvatia.printicularandroid.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A horizontal strip whose smooth scrolls bring the item to the middle of the screen. Half a
 * screen less half an item is kept free at both ends, so the first and last items can reach the
 * middle too.
 */
class CenterLayoutManager(
    context: Context,
    orientation: Int,
    reverseLayout: Boolean,
    private val screenWidthPx: Int,
    private val itemSizePx: Int
) : LinearLayoutManager(context, orientation, reverseLayout) {

    private val sidePadding: Int
        get() = ((screenWidthPx - itemSizePx) / 2).coerceAtLeast(0)

    override fun getPaddingLeft(): Int = sidePadding

    override fun getPaddingRight(): Int = sidePadding

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int =
                (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
        }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }
}
