/*
 * Backs a list of template tag filters that behaves as a single-choice toggle. updateValidTags
 * loads the tags for the given category, template type and fold setting from the repository into
 * availableTags, and bindView renders each tag and wires its click. A click either replaces the
 * current selection with the clicked tag or clears it. It then reports to the listener the adapter
 * positions that lost their selection, together with the new selectedTags.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

class DesignFilterListPresenter(
    private val repository: TemplateRepository,
    private val categoryId: Int,
    private val templateType: String? = null,
    private val productIsFolded: Boolean,
    private val selectionListener: DesignActionListeners.FilterSelectionListener
) : EditTemplatesContract.DesignFilterListPresenter {
    var availableTags: List<ProductTemplateGroupTag> = emptyList()
    override var selectedTags: ArrayList<ProductTemplateGroupTag> = arrayListOf()

    override fun bindView(holder: EditTemplatesContract.DesignFilterItemView, position: Int) {
        if (position < 0) return

        val tag = availableTags[position]
        // Shows the title unless it is null or blank, falls back to the name, and uses an empty
        // string if both are null.
        val name = if (tag.title.isNullOrBlank()) tag.name else tag.title
        holder.setName(name ?: "")
        holder.setSelected(selectedTags.contains(tag))
        holder.setOnClickListener {
            // Collects the positions of previously selected tags so the listener can redraw rows
            // this holder cannot reach; it stays empty when a tag is deselected.
            val indexesToClear = ArrayList<Int>()
            if (!selectedTags.contains(tag)) {
                if(selectedTags.size > 0) {
                    for (previousTag in selectedTags) {
                        val index = availableTags.indexOf(previousTag)
                        if (index >= 0) {
                            indexesToClear.add(index)
                        }
                    }
                    selectedTags.clear()
                }
                selectedTags.add(tag)
                holder.setSelected(true)
            } else {
                selectedTags.remove(tag)
                holder.setSelected(false)
            }
            selectionListener.onFilterSelected(indexesToClear, selectedTags)
        }
    }

    override fun getItemCount(): Int = availableTags.count()

    /**
     * onUpdate runs after both success and failure, so the caller can always refresh; a failure
     * leaves the previous availableTags in place.
     */
    override suspend fun updateValidTags(onUpdate: () -> Unit) {
        repository.getProductTemplateTags(categoryId, templateType, productIsFolded, {
            availableTags = it
            onUpdate()
        }, {
            it?.printStackTrace()
            onUpdate()
        })
    }
}
