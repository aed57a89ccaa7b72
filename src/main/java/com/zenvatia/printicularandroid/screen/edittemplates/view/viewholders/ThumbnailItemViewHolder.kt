/*
 * Hosts a shared ThumbnailViewHolder inside a RecyclerView row. Each contract method is passed
 * straight on to that holder, which does the drawing, the text bounds checks and the region
 * selection. The two binding constructors pick a standard layout or a max-width layout, and both
 * give the holder the included thumbnail display and the selection listener.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.databinding.ItemThumbnailEditTemplateBinding
import com.zenvatia.printicularandroid.databinding.ItemThumbnailEditTemplateMaxWidthBinding
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ViewSize
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.ThumbnailViewHolder

/**
 * The primary constructor does not use the selection listener and does not create the inner
 * holder, so only the binding constructors yield a usable instance.
 */
class ThumbnailItemViewHolder(view: View, regionSelectionListener: DesignActionListeners.SelectionListener) :
    RecyclerView.ViewHolder(view),
    EditTemplatesContract.ThumbnailViewHolder {

    /**
     * Assigned only by the binding constructors; calls made before that throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var thumbnailViewHolder: ThumbnailViewHolder

    constructor(view: ItemThumbnailEditTemplateBinding, regionSelectionListener: DesignActionListeners.SelectionListener) : this(view.root, regionSelectionListener) {
        thumbnailViewHolder = ThumbnailViewHolder(view.includeThumbnailDisplay, regionSelectionListener)
    }

    constructor(view: ItemThumbnailEditTemplateMaxWidthBinding, regionSelectionListener: DesignActionListeners.SelectionListener) : this(view.root, regionSelectionListener) {
        thumbnailViewHolder = ThumbnailViewHolder(view.includeThumbnailDisplay, regionSelectionListener)
    }

    override fun updateThumbnailView(
        thumbnailViewSettings: ThumbnailViewSettings,
        orderItem: V2OrderItem,
        product: IProduct,
        photo: Photo?
    ) {
        // The photo may be null; how that case is handled is left to the inner holder.
        thumbnailViewHolder.setUpView(thumbnailViewSettings, orderItem, product, photo)
    }

    override fun updateText(textRegionConfig: TextRegionConfiguration) {
        thumbnailViewHolder.updateText(textRegionConfig)
    }

    override fun clearSelectedRegion() {
        thumbnailViewHolder.clearSelectedRegion()
    }

    /**
     * Returns the inner holder's image view matrix as a float array, which lets callers read the
     * photo's current position and scale.
     */
    override fun getImageViewMatrix(): FloatArray {
        return thumbnailViewHolder.getImageViewMatrix()
    }

    override fun getPhotoViewSize(): ViewSize {
        return thumbnailViewHolder.getPhotoViewSize()
    }

    /**
     * The bounds check itself is done by the inner holder, for the given text settings and
     * template variant.
     */
    override fun determineIfTextWouldBreachBounds(
        textRegionSettings: TextRegionSettings,
        variant: ProductTemplateVariant
    ): Boolean {
        return thumbnailViewHolder.determineIfTextWouldBreachBounds(textRegionSettings, variant)
    }

    /**
     * Unbinding is passed to the inner holder so that it can release what it holds for this row.
     */
    override fun unbind() {
        thumbnailViewHolder.unbind()
    }
}
