/*
 * Lists products in one of two row layouts, grid or linear. The presenter's isGrid flag becomes a
 * view type, and the view type chooses which binding to inflate. Both bindings go into the same
 * holder type, and the presenter handles count and binding.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.databinding.ItemSpecialProductViewHolderGridBinding
import com.zenvatia.printicularandroid.databinding.ItemSpecialProductViewHolderLinearBinding
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders.SelectProductViewHolder

/**
 * The sizes of the product sheet, as a row or as a grid as the presenter says.
 */
class SelectProductAdapter(
    private val listPresenter: EditTemplatesContract.ProductListPresenter
) : RecyclerView.Adapter<SelectProductViewHolder>() {

    /**
     * Every position shares one type, read when RecyclerView asks for it. When isGrid changes and
     * the adapter is notified, holders of the old type are not reused, so rows are inflated again
     * in the new layout.
     */
    override fun getItemViewType(position: Int): Int = if (listPresenter.isGrid) GRID_ITEM else LINEAR_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectProductViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == GRID_ITEM) {
            SelectProductViewHolder(ItemSpecialProductViewHolderGridBinding.inflate(inflater, parent, false))
        } else {
            SelectProductViewHolder(ItemSpecialProductViewHolderLinearBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: SelectProductViewHolder, position: Int) {
        listPresenter.bindProductView(holder, position)
    }

    override fun getItemCount(): Int = listPresenter.itemCount

    companion object {
        /**
         * These values only need to differ from each other; no other code sees them.
         */
        private const val LINEAR_ITEM = 0
        private const val GRID_ITEM = 1
    }
}
