/*
 * Adapts a ThumbnailListPresenter to a RecyclerView of template region thumbnails. The presenter
 * supplies the view type, the item count and the binding. The adapter only chooses the row layout
 * and hands every holder the same region selection listener.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zenvatia.printicularandroid.databinding.ItemThumbnailEditTemplateBinding
import com.zenvatia.printicularandroid.databinding.ItemThumbnailEditTemplateMaxWidthBinding
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders.ThumbnailItemViewHolder

/**
 * A [RecyclerView.Adapter] that can display a list of [ProductTemplate] regions.
 */
class ThumbnailRecyclerViewAdapter(
        private val listPresenter: EditTemplatesContract.ThumbnailListPresenter,
        private val regionSelectionListener: DesignActionListeners.SelectionListener
) : RecyclerView.Adapter<ThumbnailItemViewHolder>() {
    override fun getItemViewType(position: Int): Int {
        // Every position returns the presenter's single viewType, so all rows in the list share
        // one layout.
        return listPresenter.viewType
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): ThumbnailItemViewHolder {
        // view type 0 uses the max-width item layout
        if (viewType == EditTemplatesContract.ThumbnailListPresenter.VIEW_TYPE_SINGLE) {
            val binding = ItemThumbnailEditTemplateMaxWidthBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false)
            return ThumbnailItemViewHolder(binding, regionSelectionListener)
        }

        // Any view type other than VIEW_TYPE_SINGLE falls through to this standard layout; both
        // branches build the same holder class and differ only in binding.
        val binding = ItemThumbnailEditTemplateBinding.inflate(
                LayoutInflater.from(parent.context), parent, false)
        return ThumbnailItemViewHolder(binding, regionSelectionListener)
    }

    override fun onBindViewHolder(holder: ThumbnailItemViewHolder, position: Int) {
        listPresenter.bindView(holder, position)
    }

    override fun onViewRecycled(holder: ThumbnailItemViewHolder) {
        super.onViewRecycled(holder)
        // Unbinds after the default recycle handling, so the holder is cleared before reuse.
        holder.unbind()
    }

    override fun getItemCount(): Int {
        return listPresenter.itemCount
    }
}
