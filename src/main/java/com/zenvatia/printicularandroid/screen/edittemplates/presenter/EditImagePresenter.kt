/*
 * Lets the user edit one image region and writes the result back into an ImageRegionConfiguration.
 * subscribe attaches a view and unsubscribe detaches it. updateView builds ThumbnailViewSettings
 * from the product's frame, template and canvas state, sets up the filter list and sends both to
 * the view. saveRegionConfiguration takes the view's current region information, plus the filter
 * held by setSelectedFilter, and saves it into the configuration. isEdited compares those same
 * view values and filter with what the configuration stores. Every view access uses a safe call,
 * so with no view attached, saving does nothing and isEdited returns false.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import android.graphics.Color
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.extensions.generateProductTemplateImageRegion
import com.zenvatia.printicularandroid.extensions.isCanvas
import com.zenvatia.printicularandroid.extensions.saveRegionConfiguration
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils

/**
 * Presenter that allows the editing of a custom image and saves it to the image region configuration
 */
class EditImagePresenter(
    override val orderItem: V2OrderItem,
    override val product: IProduct,
    override var photo: Photo?,
    override val imageRegionConfiguration: ImageRegionConfiguration,
    override val whiteSpaceEnabled: Boolean,
    override val frameType: FrameType? = null
) : EditTemplatesContract.EditImagePresenter {

    /**
     * Set by subscribe and cleared by unsubscribe; each method reads it with a safe call, so a
     * detached view is tolerated rather than required.
     */
    var view: EditTemplatesContract.EditImageRegionView? = null
    /**
     * Filter chosen in the UI but not yet persisted: it starts as null, is set by
     * setSelectedFilter, and is read only by saveRegionConfiguration and isEdited.
     */
    private var filter: FilterType? = null

    override fun subscribe(view: EditTemplatesContract.EditImageRegionView) {
        this.view = view
    }
    override fun unsubscribe() {
        this.view = null
    }
    override fun saveRegionConfiguration() {
        // Without a view or its region information there is nothing to save, so the configuration
        // is left untouched.
        val editedRegion = view?.templateRegionInformation ?: return
        // Without a template variant, a fresh region is generated from the product for the current
        // photo; with one, the configuration keeps its existing region.
        val region =
            if (imageRegionConfiguration.templateVariant == null) product.generateProductTemplateImageRegion(photo) else imageRegionConfiguration.region
        imageRegionConfiguration.saveRegionConfiguration(editedRegion, region, filter)
    }

    override fun updateView(isResetting: Boolean) {
        val thumbnailViewSettingsBuilder =
            ThumbnailViewSettings.Builder(orderItem, product)
                                 .enableCropping(true, whiteSpaceEnabled)
                                 .setBackgroundColor(Color.WHITE)

        // Set up the filter list and selector
        view?.updateFilterList(imageRegionConfiguration.getPhoto())
        view?.setUpFilterSelector()

        // hasFrame() is nullable, and `!= true` treats null like false, so such products get a
        // shadow; framed products get frame settings only when both frameType and photo are
        // non-null.
        if (product.hasFrame() != true) {
            thumbnailViewSettingsBuilder.enableShadow()
        } else if (frameType != null) {
            photo?.let { photo ->
                thumbnailViewSettingsBuilder.setFrameType(frameType)
                val productFrame = ProductUtils.getSuitableFrame(photo, product, frameType)
                // The frame type is already set by this point, so it stays applied even when no
                // suitable frame or image frame is found and no resource is set.
                productFrame?.productImageFrame?.let {
                    thumbnailViewSettingsBuilder.setFrameResource(false, it)
                }
            }
        }

        if (imageRegionConfiguration.templateVariant != null) {
            thumbnailViewSettingsBuilder.enableProductTemplate(imageRegionConfiguration.templateVariant, imageRegionConfiguration)
        } else {
            // Orientation here comes from the order item's photo for this product, not from the
            // presenter's photo property; if that lookup returns null, no view size is set.
            orderItem.getPhoto(product)?.let { photo ->
                thumbnailViewSettingsBuilder.setViewSize(ImageSizeCalculator().isPortrait(photo), listOf(imageRegionConfiguration))
            }
        }

        if (product.isCanvas()) {
            thumbnailViewSettingsBuilder.enabledCanvasOverlay()
        }

        view?.updateThumbnailView(
            thumbnailViewSettings = thumbnailViewSettingsBuilder.build()
            , orderItem = orderItem
            , product = product
            , photo = photo
            , isResetting = isResetting)
    }

    override fun isEdited(): Boolean {
        // The early return inside run reports an edit as soon as any one value differs; for
        // example, a view xScale of 1.5 against a stored scale X of 1.0 makes it true.
        view?.templateRegionInformation?.run {
            return imageRegionConfiguration.getScaleX() != xScale ||
            imageRegionConfiguration.getScaleY() != yScale ||
            imageRegionConfiguration.getSkewX() != xSkew ||
            imageRegionConfiguration.getSkewY() != ySkew ||
            imageRegionConfiguration.getTranslationX() != xTranslation ||
            imageRegionConfiguration.getTranslationY() != yTranslation ||
            imageRegionConfiguration.getPerspective0() != perspective0 ||
            imageRegionConfiguration.getPerspective1() != perspective1 ||
            imageRegionConfiguration.getPerspective2() != perspective2 ||
            imageRegionConfiguration.viewWidth != viewWidth ||
            imageRegionConfiguration.viewHeight != viewHeight ||
            imageRegionConfiguration.imageWidth != imageWidth ||
            imageRegionConfiguration.imageHeight != imageHeight ||
            imageRegionConfiguration.getFilterType() != filter
        }
        // Reached only when no view is attached or it has no region information.
        return false
    }

    /**
     * Only held in memory; the configuration changes when saveRegionConfiguration runs.
     */
    override fun setSelectedFilter(filter: FilterType?) {
        this.filter = filter
    }

}
