package com.zenvatia.printicularandroid.screen.bookedit.view

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * The pages of a photo book, of which the book pages can be dragged to another place. While a page
 * is dragged it swaps places with each page it passes; when it is dropped the move from where it
 * started to where it ended is reported.
 */
abstract class PhotoBookPageListAdapter : RecyclerView.Adapter<PhotoBookPageViewHolder>() {

    /**
     * Moves the page at from to to, shifting the pages between.
     */
    abstract fun insert(from: Int, to: Int)

    /**
     * Exchanges two neighbouring pages.
     */
    abstract fun swap(from: Int, to: Int)

    /**
     * A drag ended: the page that was at from is now at to.
     */
    abstract fun moved(from: Int, to: Int)

    abstract fun isDraggable(position: Int): Boolean

    /**
     * Long-press drag of the draggable pages, kept among the draggable pages.
     */
    class DragCallback(private val adapter: PhotoBookPageListAdapter) :
        ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0) {

        private var dragFrom = RecyclerView.NO_POSITION
        private var dragTo = RecyclerView.NO_POSITION

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (adapter.isDraggable(viewHolder.bindingAdapterPosition)) {
                super.getMovementFlags(recyclerView, viewHolder)
            } else {
                0
            }
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            if (!adapter.isDraggable(to)) return false
            if (dragFrom == RecyclerView.NO_POSITION) dragFrom = from
            dragTo = to
            adapter.insert(from, to)
            adapter.notifyItemMoved(from, to)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            if (dragFrom != RecyclerView.NO_POSITION && dragTo != RecyclerView.NO_POSITION) {
                adapter.moved(dragFrom, dragTo)
                adapter.notifyDataSetChanged()
            }
            dragFrom = RecyclerView.NO_POSITION
            dragTo = RecyclerView.NO_POSITION
        }
    }
}
