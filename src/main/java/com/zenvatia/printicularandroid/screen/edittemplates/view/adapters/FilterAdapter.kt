/*
 * Backs the image sheet's filter list. Rows are inflated here, while the FilterListPresenter
 * decides how many rows there are and fills each one through bindFilterView.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.databinding.ItemImageFilterViewHolderBinding
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders.FilterViewHolder

/**
 * The colour filters of the image sheet, each shown on the photo.
 */
class FilterAdapter(
    private val listPresenter: EditTemplatesContract.FilterListPresenter
) : RecyclerView.Adapter<FilterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder =
        FilterViewHolder(ItemImageFilterViewHolderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * Each bind asks the presenter again, so a notifyDataSetChanged from the owning sheet redraws
     * every row, including which one is marked.
     */
    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        listPresenter.bindFilterView(holder, position)
    }

    override fun getItemCount(): Int = listPresenter.itemCount
}
