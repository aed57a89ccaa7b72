/*
 * Adapts the design list to a RecyclerView while the presenter owns the data. Item count and
 * binding are both delegated to the presenter along with the adapter's `loading` flag.
 * `postUpdateToList` filters each new page through the presenter, compares it with the presenter's
 * current valid templates, stores the new list and then dispatches only the changes.
 */
package com.zenvatia.printicularandroid.screen.productdesignselection.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.databinding.ItemDesignViewHolderBinding
import com.zenvatia.printicularandroid.screen.productdesignselection.ProductDesignSelectionContract

/**
 * @Description: This is the designs recycler view adapter class.
 */
class DesignAdapter(
    var loading: Boolean,
    var isDesignerPrint: Boolean,
    var listPresenter: ProductDesignSelectionContract.DesignListPresenter,
) :
    RecyclerView.Adapter<DesignViewHolder>() {

    /**
     * Each row is inflated against the parent without being attached, since RecyclerView attaches
     * it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DesignViewHolder {
        val binding = ItemDesignViewHolderBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return DesignViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DesignViewHolder, position: Int) {
        // The presenter fills the holder through its DesignView interface, so all per-row logic
        // stays out of the adapter.
        listPresenter.bindDesignView(holder, position, loading)
    }

    override fun getItemCount(): Int {
        // The count depends on `loading`, so after changing that flag the adapter needs a notify
        // call before the new count is seen.
        return listPresenter.getItemCount(loading)
    }

    /**
     * This method is responsible for comparing the current selected designs list item with
     * the list that we will display in the RecyclerView with the DiffUtil.
     * @param productTemplateList The new list of the designs.
     */
    fun postUpdateToList(productTemplateList: List<ProductTemplate>) {
        // The old list is captured before `setValidTemplates` replaces it, so the diff compares
        // the previous list with the filtered new one.
        val currentValidTemplates = listPresenter.currentValidTemplates
        val validTemplates = listPresenter.getValidTemplates(isDesignerPrint, productTemplateList)
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return currentValidTemplates.size
            }

            override fun getNewListSize(): Int {
                return validTemplates.size
            }

            // Identity is the template id, so a reordered template is reported as a move rather
            // than a remove and insert.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return currentValidTemplates.getOrNull(oldItemPosition)?.id ==
                        validTemplates.getOrNull(newItemPosition)?.id
            }

            // Contents are compared by id alone, so a template whose id is unchanged is never
            // reported as changed and its row is not rebound by this diff.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return currentValidTemplates.getOrNull(oldItemPosition)?.id ==
                        validTemplates.getOrNull(newItemPosition)?.id
            }
        })
        // The new list is stored before dispatch so that rows bound during the dispatched updates
        // read it rather than the old list.
        listPresenter.setValidTemplates(validTemplates)
        diffResult.dispatchUpdatesTo(this)
    }
}
