/*
 * Shows one page of a multi-page design as a list item, with a rendered thumbnail, the page name
 * and selection state on the root. The thumbnail comes from a ThumbnailViewHolder created with the
 * holder, and clicks report the item's current adapter position.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders

import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.databinding.ItemThumbnailEditTemplatePageBinding
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.ThumbnailViewHolder

class ThumbnailPageViewHolder(
    view: ItemThumbnailEditTemplatePageBinding,
    selectionListener: DesignActionListeners.SelectionListener
) : RecyclerView.ViewHolder(view.root), EditTemplatesContract.ThumbnailPageViewHolder {
    private val rootLayout = view.root
    private val thumbnailViewHolder = ThumbnailViewHolder(view.includeThumbnailDisplay, selectionListener)
    private val pageNameTextView = view.textViewPageName

    override fun bindView(thumbnailViewSettings: ThumbnailViewSettings) {
        // The order item and product come from the settings object, and no photo is passed.
        thumbnailViewHolder.setUpView(thumbnailViewSettings, thumbnailViewSettings.orderItem, thumbnailViewSettings.product, null)
    }

    override fun setName(name: String) {
        pageNameTextView.text = name
    }

    override fun setSelected(selected: Boolean) {
        rootLayout.isSelected = selected
    }

    /**
     * A null listener still installs a click handler, which then does nothing.
     */
    override fun setOnClickListener(onClickListener: ((Int) -> Unit)?) {
        // The position is read when the click happens, so it reflects moves since binding; it is
        // RecyclerView.NO_POSITION (-1) if the item has been removed from the adapter.
        rootLayout.setOnClickListener { onClickListener?.invoke(bindingAdapterPosition) }
    }

    override fun unbind() {
        thumbnailViewHolder.unbind()
    }


}
