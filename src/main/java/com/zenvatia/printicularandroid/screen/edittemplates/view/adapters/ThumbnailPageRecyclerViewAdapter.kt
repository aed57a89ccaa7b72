/*
 * Adapts a ThumbnailPageListPresenter to a RecyclerView of page thumbnails. Binding, item count
 * and the selected index all come from the presenter. The adapter only inflates rows, wires each
 * row's selection callback to the supplied listener, and unbinds holders when they are recycled.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.printicularandroid.databinding.ItemThumbnailEditTemplatePageBinding
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders.ThumbnailPageViewHolder

/**
 * A [RecyclerView.Adapter] that can display a list of [ProductTemplatePage]s
 */
class ThumbnailPageRecyclerViewAdapter(
        private val listPresenter: EditTemplatesContract.ThumbnailPageListPresenter,
        private val selectionListener: (Int, Int) -> Unit
) : RecyclerView.Adapter<ThumbnailPageViewHolder>() {

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): ThumbnailPageViewHolder {
        // Declared before the holder exists, so the listener below can read the holder's position
        // once it is assigned.
        var viewHolder: ThumbnailPageViewHolder? = null

        val binding = ItemThumbnailEditTemplatePageBinding.inflate(
                LayoutInflater.from(parent.context), parent, false)
        val listener = object : DesignActionListeners.SelectionListener {
            override fun onItemSelected(productTemplateRegion: ProductTemplateRegion?) {
                // Reports the presenter's current selectedIndex and this row's adapter position,
                // falling back to 0 only if the holder is null; an unbound holder's
                // bindingAdapterPosition is -1.
                selectionListener(listPresenter.selectedIndex, viewHolder?.bindingAdapterPosition ?: 0)
            }
        }
        viewHolder = ThumbnailPageViewHolder(binding, listener)

        return viewHolder
    }

    override fun onBindViewHolder(holder: ThumbnailPageViewHolder, position: Int) {
        listPresenter.bindView(holder, position)
    }

    override fun onViewRecycled(holder: ThumbnailPageViewHolder) {
        super.onViewRecycled(holder)
        // Lets the holder undo its binding before it is reused for another position.
        holder.unbind()
    }

    override fun getItemCount(): Int {
        return listPresenter.getItemCount()
    }
}
