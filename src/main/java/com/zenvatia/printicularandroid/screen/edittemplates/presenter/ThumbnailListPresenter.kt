/*
 * Renders each TemplatePageConfiguration as a thumbnail page. For each page it decides frame or
 * shadow and template rendering or plain sizing, then sends the built settings to the holder. The
 * page list, the product and the edit-mode flag can be replaced through setters. Each setter only
 * stores the value, so holders reflect it the next time bindView runs. viewType tells a one-page
 * layout from a multi-page one.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils

/**
 * Presenter that defines the presentation logic of the larger flow [ThumbnailView] entities
 */
class ThumbnailListPresenter(
    private var templatePageConfigurations: List<TemplatePageConfiguration>,
    private val orderItem: V2OrderItem,
    private var product: IProduct,
    private var photo: Photo? = null
) : EditTemplatesContract.ThumbnailListPresenter {

    /**
     * Decides whether bound template pages show their template regions.
     */
    private var isInEditMode = false

    override fun bindView(holder: EditTemplatesContract.ThumbnailViewHolder, position: Int) {
        // A position outside the list binds nothing and leaves the holder as it was.
        val templatePageConfiguration = templatePageConfigurations.getOrNull(position)
                ?: return
        val thumbnailViewSettings = ThumbnailViewSettings.Builder(orderItem, product)
                                                         .enableCropping(false, false)

        // Telling to use frame if exists
        if (product.hasFrame() != true) {
            // A null hasFrame() also lands here and gets a shadow.
            thumbnailViewSettings.enableShadow()
        } else {
            (templatePageConfiguration.photo ?: orderItem.getPhoto(product))?.let { photo ->
                val frameType: FrameType? = if (product.isPhotoBookProduct()) FrameType.CUSTOM_COVER else null
                val productFrame = ProductUtils.getSuitableFrame(photo, product, frameType)
                val frameResource = productFrame?.productImageFrame
                // Settings change only when both a frame and its image resource exist; the frame
                // type is applied only for photo books.
                if (productFrame != null && frameResource != null) {
                    thumbnailViewSettings.setFrameResource(true, frameResource)
                    frameType?.let { thumbnailViewSettings.setFrameType(it) }
                }
            }
        }

        // Runs on every bind that passes the range check, before new settings are sent.
        holder.clearSelectedRegion()

        // If the template page has a selected product Template, enable the rendering from the [ThumbnailView]
        // If not, just set the proper view size.
        val template = templatePageConfiguration.selectedTemplate
        if (template != null) {
            // Template regions are shown only while edit mode is on.
            thumbnailViewSettings.enableProductTemplate(
                    productTemplate = template,
                    showTemplateRegions = isInEditMode,

                    selectedTemplateRegion = templatePageConfiguration.selectedRegion,
                    regionConfigurations = templatePageConfiguration.regionConfigurations,
                    productTemplatePage = templatePageConfiguration.page
            )
        } else {
            // Orientation comes from the order item's photo, even when the page has its own photo.
            thumbnailViewSettings
                    .setViewSize(ImageSizeCalculator().isPortrait(orderItem.getPhoto(product)),
                            templatePageConfiguration.regionConfigurations)
        }

        // Enabled for every page, with or without a template.
        thumbnailViewSettings.enableSelectionDetection()
        // The presenter's photo property is passed here, which defaults to null, not the page's
        // photo.
        holder.updateThumbnailView(
            thumbnailViewSettings = thumbnailViewSettings.build(),
            orderItem = orderItem,
            product = product,
            photo = photo
        )
    }

    override val itemCount: Int
        get() = templatePageConfigurations.size

    override val viewType: Int get() {
        // For example, one page gives VIEW_TYPE_SINGLE, while zero pages or two or more give
        // VIEW_TYPE_MULTI.
        return if (itemCount == 1) {
            EditTemplatesContract.ThumbnailListPresenter.VIEW_TYPE_SINGLE
        } else {
            EditTemplatesContract.ThumbnailListPresenter.VIEW_TYPE_MULTI
        }
    }

    override fun setTemplatePageConfigurations(templatePageConfigurations: List<TemplatePageConfiguration>) {
        // The list is replaced as a whole, and itemCount and viewType follow it at once.
        this.templatePageConfigurations = templatePageConfigurations
    }

    override fun setProduct(product: IProduct) {
        // The new product is used by later binds, including its frame lookup.
        this.product = product
    }

    override fun setIsInEditMode(isInEditMode: Boolean) {
        // Takes effect for a page only when it is bound again.
        this.isInEditMode = isInEditMode
    }

}
