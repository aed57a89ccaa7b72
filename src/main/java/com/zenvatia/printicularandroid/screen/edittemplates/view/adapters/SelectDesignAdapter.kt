/*
 * Shows the presenter's valid product templates in either a grid or a linear row layout. Item
 * count and binding both go through the presenter with the current isLoading flag.
 * postUpdateToList filters a new template list through the presenter, diffs it against the
 * presenter's current valid templates, and lets the presenter update before the changes are
 * dispatched.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.databinding.ItemDesignViewHolderGridBinding
import com.zenvatia.printicularandroid.databinding.ItemDesignViewHolderLinearBinding
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders.SelectDesignGridViewHolder
import com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders.SelectDesignLinearViewHolder

/**
 * A [RecyclerView.Adapter] that can display a [EditTemplatesContract.DesignListPresenter] item that's
 * a [ProductTemplate] with a linear or grid layout.
 */
class SelectDesignAdapter(
        var isLoading: Boolean,
        var isDesignerPrint: Boolean,
        var listPresenter: EditTemplatesContract.DesignListPresenter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * All rows share one type, chosen by the presenter's isGridLayout at the time of the call.
     */
    override fun getItemViewType(position: Int): Int {
        return if (listPresenter.isGridLayout()) GRID_ITEM else LINEAR_ITEM
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == GRID_ITEM) {
            val binding = ItemDesignViewHolderGridBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false)
            SelectDesignGridViewHolder(binding)
        } else {
            val binding = ItemDesignViewHolderLinearBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false)
            SelectDesignLinearViewHolder(binding)
        }
    }

    override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
    ) {
        // Holders that do not implement DesignItemView are left unbound.
        if (holder is EditTemplatesContract.DesignItemView)
            listPresenter.bindView(holder, position, isLoading)
    }

    override fun getItemCount() = listPresenter.getItemCount(isLoading)

    fun postUpdateToList(productTemplateList: List<ProductTemplate>) {
        // Taken before updateValidTemplates runs and used as the old side of the diff.
        val oldValidTemplates = listPresenter.currentValidTemplates
        val newValidTemplates = listPresenter.getValidTemplates(isDesignerPrint, productTemplateList)

        val diffCallback = object : DiffUtil.Callback() {

            override fun getOldListSize(): Int = oldValidTemplates.size

            override fun getNewListSize(): Int = newValidTemplates.size

            override fun areItemsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
            ): Boolean {
                // Rows match by id alone; getOrNull turns an out-of-range position into null, and
                // two nulls compare equal.
                return oldValidTemplates.getOrNull(oldItemPosition)?.id == newValidTemplates.getOrNull(newItemPosition)?.id
            }

            override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
            ): Boolean {
                // Contents are also compared by id only, so a template that keeps its id but
                // changes other fields is not reported as changed.
                return oldValidTemplates.getOrNull(oldItemPosition)?.id == newValidTemplates.getOrNull(newItemPosition)?.id
            }

        }

        // With old ids [1, 2, 3] and new ids [2, 3, 4], this yields a removal at position 0 and an
        // insertion at the end; the calculation runs on the calling thread.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        listPresenter.updateValidTemplates()
        // Dispatched after updateValidTemplates, so any rebinding that the notifications trigger
        // reads the presenter's updated state.
        diffResult.dispatchUpdatesTo(this)
    }

    fun setIsLoading(isLoading: Boolean) {
        this.isLoading = isLoading
    }

    companion object {
        private const val LINEAR_ITEM = 0
        private const val GRID_ITEM = 1
    }
}
