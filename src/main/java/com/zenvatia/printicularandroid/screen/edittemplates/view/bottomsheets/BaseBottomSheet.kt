package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

/**
 * A panel of the template editor that slides up over the bottom of the screen. It is hidden,
 * peeking (a short row), half expanded or expanded (its list as a grid); tapping its title moves
 * between peeking and expanded.
 */
abstract class BaseBottomSheet(
    protected val root: View,
    private val title: TextView,
    private val recycler: RecyclerView?,
    override val baseBottomSheetListener: BaseBottomSheetActionListener?
) : EditTemplatesContract.BaseBottomSheet {

    protected var state = STATE_HIDDEN
        private set

    init {
        title.setOnClickListener {
            if (state == STATE_EXPANDED) peekBottomSheet() else expandBottomSheet()
        }
    }

    val isShowing: Boolean
        get() = state != STATE_HIDDEN

    override fun setTitle(title: String) {
        this.title.text = title
    }

    override fun setLinearLayoutManager() {
        recycler?.layoutManager = LinearLayoutManager(root.context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun setGridLayoutManager() {
        recycler?.layoutManager = GridLayoutManager(root.context, GRID_SPAN_COUNT)
    }

    override fun hideBottomSheet() {
        if (state == STATE_HIDDEN) return
        state = STATE_HIDDEN
        root.visibility = View.GONE
        baseBottomSheetListener?.onBottomSheetHidden(this)
    }

    override fun peekBottomSheet() {
        state = STATE_COLLAPSED
        root.visibility = View.VISIBLE
        setLinearLayoutManager()
        onCollapse()
    }

    override fun halfExpandBottomSheet() {
        state = STATE_HALF_EXPANDED
        root.visibility = View.VISIBLE
        setLinearLayoutManager()
        onHalfExpand()
    }

    fun expandBottomSheet() {
        state = STATE_EXPANDED
        root.visibility = View.VISIBLE
        setGridLayoutManager()
        onExpand()
    }

    override fun onExpand() {}

    override fun onHalfExpand() {}

    override fun onCollapse() {}

    /**
     * The content is not replaced while the user browses the expanded sheet.
     */
    override fun canBeUpdated(): Boolean = state != STATE_EXPANDED

    companion object {
        const val STATE_HIDDEN = 0
        const val STATE_COLLAPSED = 1
        const val STATE_HALF_EXPANDED = 2
        const val STATE_EXPANDED = 3
        private const val GRID_SPAN_COUNT = 3
    }
}
