/*
 * Binds one preview per FilterType entry, where the adapter position is the index into
 * FilterType.entries. The selected position starts at 0, or at the value given to
 * setInitialSelection. A click stores the new position and reports that entry to the listener.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType

/**
 * Presenter that defines the logic of the [ImageFilterView] views
 */
class FilterListPresenter(
    private var photo: Photo?,
    private val onFilterSelectedListener: DesignActionListeners.OnFilterSelectedListener
) : EditTemplatesContract.FilterListPresenter {

    /**
     * Index into FilterType.entries that is highlighted when a holder is bound.
     */
    private var selectedIndex = 0

    override fun bindFilterView(holder: EditTemplatesContract.ImageFilterView, position: Int) {
        val selected = position == selectedIndex
        val filter = FilterType.entries[position]
        holder.setFilterName(filter.title)
        holder.setFilterImage(photo, filter)

        holder.setSelected(selected)
        // Only the presenter's index changes here; other holders show the new highlight once they
        // are bound again.
        holder.setOnClickListener {
            selectedIndex = position
            onFilterSelectedListener.onFilterSelected(FilterType.entries[position])
        }
    }

    override val itemCount: Int
        get() = FilterType.entries.size

    override fun setInitialSelection(index: Int) {
        selectedIndex = index
    }

    override fun setPhoto(photo: Photo?) {
        this.photo = photo
    }
}
