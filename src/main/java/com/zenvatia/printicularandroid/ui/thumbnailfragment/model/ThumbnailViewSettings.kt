/*
 * Holds the display options for one thumbnail and can be created only through the nested Builder,
 * because the constructor is private. The Builder collects options through chained setters that
 * each return the Builder, and build() copies them positionally into a new settings object. Two
 * fields, the template page and the selected region, stay mutable after building. Build also
 * normalises two values: a null portrait flag becomes false, and the warning display is fixed to
 * false.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageFrame
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.printicularandroid.extensions.getPageFromVariantAndRegion
import com.zenvatia.printicularandroid.model.v2.V2OrderItem

/**
 * Arguments are matched by position in build(), so adding or reordering a parameter here means
 * changing build() in exactly the same order.
 */
class ThumbnailViewSettings private constructor(
    val orderItem: V2OrderItem,
    val product: IProduct,
    val enableImageEditingMode: Boolean = false,
    val showProductImageFrame: Boolean = false,
    val productImageFrame: IProductImageFrame? = null,
    val productTemplate: ProductTemplate? = null,
    val productTemplateVariant: ProductTemplateVariant? = null,
    var productTemplatePage: ProductTemplatePage? = null,
    val onClickAction: ((V2OrderItem, IProduct) -> Unit)? = null,
    val onClickActionType: OnClickActionType? = null,
    val isPhotoPortrait: Boolean? = null,
    val croppingEnabled: Boolean = false,
    val autoCroppingEnabled: Boolean = false,
    val whiteSpaceEnabled: Boolean = false,
    val displayCanvasOverlay: Boolean = false,
    val enableWarningDisplay: Boolean = false,
    val enableShadow: Boolean = false,
    val showMargins: Boolean = true,
    val enableSelectionListener: Boolean = false,
    val showTemplateRegions: Boolean = false,
    var selectedTemplateRegion: ProductTemplateRegion? = null,
    val regionConfigurations: List<ProductTemplateRegionConfiguration>? = null,
    val frameType: FrameType? = null,
    val backgroundColor: Int? = null
) {
    /**
     * Only the order item and product are required; every other option keeps its default until a
     * setter changes it, and the last call to touch a field wins.
     */
    class Builder(
        private val orderItem: V2OrderItem,
        private val product: IProduct
    ) {

        private var frameType: FrameType? = null
        private var showProductImageFrame: Boolean = false
        private var productImageFrame: IProductImageFrame? = null
        private var productTemplate: ProductTemplate? = null
        /**
         * Stays null until setViewSize is called; build() turns null into false, so the built
         * field is never null when it comes from the Builder.
         */
        private var isPhotoPortrait: Boolean? = null
        private var croppingEnabled: Boolean = false
        /**
         * Passed to the settings field autoCroppingEnabled.
         */
        private var enableAutoCropping: Boolean = false
        private var whiteSpaceEnabled: Boolean = false
        /**
         * Written by setViewSize, setProductTemplateRegionConfiguration and both
         * enableProductTemplate overloads, so call order decides which list survives.
         */
        private var productTemplateRegionConfiguration: List<ProductTemplateRegionConfiguration>? = null
        private var showTemplateRegions: Boolean = false
        private var selectedTemplateRegion: ProductTemplateRegion? = null
        private var onClickAction: ((V2OrderItem, IProduct) -> Unit)? = null
        private var onClickActionType: OnClickActionType? = null
        private var displayCanvasOverlay = false
        private var enableImageEditingMode = false
        private var enableShadow = false
        /**
         * Passed to the settings field enableSelectionListener.
         */
        private var enableSelectionDetection = false
        private var showMargins = true
        private var frameResource: String? = null
        private var backgroundColor: Int? = null
        private var productTemplatePage: ProductTemplatePage? = null
        private var productTemplateVariant: ProductTemplateVariant? = null

        /**
         * Takes a non-null type, so once set the frame type cannot be cleared back to null.
         */
        fun setFrameType(frameType: FrameType) = apply {
            this.frameType = frameType
        }

        /**
         * Sets the visibility flag and the frame together, so a frame cannot be stored without
         * choosing whether to show it.
         */
        fun setFrameResource(showProductImageFrame: Boolean, productImageFrame: IProductImageFrame) =
            apply {
                this.showProductImageFrame = showProductImageFrame
                this.productImageFrame = productImageFrame
            }

        /**
         * Also overwrites the region configurations; calling setViewSize(true) after
         * enableProductTemplate(template, regionConfigurations = list) resets the list to null.
         */
        fun setViewSize(
            isPhotoPortrait: Boolean,
            regionConfigurations: List<ProductTemplateRegionConfiguration>? = null
        ) = apply {
            this.isPhotoPortrait = isPhotoPortrait
            this.productTemplateRegionConfiguration = regionConfigurations
        }

        fun setProductTemplateRegionConfiguration(regionConfigurations: List<ProductTemplateRegionConfiguration>? = null) =
            apply {
                this.productTemplateRegionConfiguration = regionConfigurations
            }

        /**
         * The white-space flag is stored whatever the cropping flag is, so it can be true while
         * cropping is off.
         */
        fun enableCropping(croppingEnabled: Boolean, whiteSpaceEnabled: Boolean) = apply {
            this.croppingEnabled = croppingEnabled
            this.whiteSpaceEnabled = whiteSpaceEnabled
        }

        /**
         * One-way switch: no Builder method turns selection detection off again.
         */
        fun enableSelectionDetection() = apply {
            this.enableSelectionDetection = true
        }

        /**
         * One-way switch, like the other no-argument enable methods.
         */
        fun enableAutoCropping() = apply {
            this.enableAutoCropping = true
        }

        /**
         * One-way switch for the canvas overlay.
         */
        fun enabledCanvasOverlay() = apply {
            this.displayCanvasOverlay = true
        }

        fun showMargins(showMargins: Boolean) = apply {
            this.showMargins = showMargins
        }

        /**
         * Overwrites the selected region, the configurations and the page even when their defaults
         * are null, and leaves any variant set by the other overload untouched.
         */
        fun enableProductTemplate(
            productTemplate: ProductTemplate,
            showTemplateRegions: Boolean = false,
            selectedTemplateRegion: ProductTemplateRegion? = null,
            regionConfigurations: List<ProductTemplateRegionConfiguration>? = null,
            productTemplatePage: ProductTemplatePage? = null
        ) = apply {
            this.productTemplate = productTemplate
            this.showTemplateRegions = showTemplateRegions
            this.selectedTemplateRegion = selectedTemplateRegion
            this.productTemplateRegionConfiguration = regionConfigurations
            this.productTemplatePage = productTemplatePage
        }

        /**
         * Sets no product template. It forces template regions hidden, selects the configuration's
         * own region and wraps the configuration in a one-element list. Editing mode is on unless
         * false is passed.
         */
        fun enableProductTemplate(
            productTemplateVariant: ProductTemplateVariant,
            regionConfiguration: ImageRegionConfiguration,
            enableImageEditingMode: Boolean = true
        ) = apply {
            this.showTemplateRegions = false
            this.productTemplateVariant = productTemplateVariant
            // The page is derived from the variant and the configuration's region through the
            // extension function, not passed in by the caller.
            this.productTemplatePage = regionConfiguration.getPageFromVariantAndRegion(productTemplateVariant, regionConfiguration.productTemplateRegion)
            this.selectedTemplateRegion = regionConfiguration.productTemplateRegion
            this.productTemplateRegionConfiguration = listOf(regionConfiguration)
            this.enableImageEditingMode = enableImageEditingMode
        }

        /**
         * Both the action and its type are required, so they are always set as a pair.
         */
        fun enableOnViewClickListener(
            onClickAction: ((V2OrderItem, IProduct) -> Unit),
            onClickActionType: OnClickActionType
        ) = apply {
            this.onClickAction = onClickAction
            this.onClickActionType = onClickActionType
        }

        /**
         * One-way switch for the shadow.
         */
        fun enableShadow() = apply {
            this.enableShadow = true
        }

        /**
         * Accepts null, so passing null clears a colour set earlier.
         */
        fun setBackgroundColor(backgroundColor: Int?) = apply {
            this.backgroundColor = backgroundColor
        }

        /**
         * Passes the options positionally, maps a null portrait flag to false and fixes the
         * warning display to false, since no Builder method sets it.
         */
        fun build() = ThumbnailViewSettings(
            orderItem,
            product,
            enableImageEditingMode,
            showProductImageFrame,
            productImageFrame,
            productTemplate,
            productTemplateVariant,
            productTemplatePage,
            onClickAction,
            onClickActionType,
            isPhotoPortrait ?: false,
            croppingEnabled,
            enableAutoCropping,
            whiteSpaceEnabled,
            displayCanvasOverlay,
            false, //enableWarningDisplay = false
            enableShadow,
            showMargins,
            enableSelectionDetection,
            showTemplateRegions,
            selectedTemplateRegion,
            productTemplateRegionConfiguration,
            frameType,
            backgroundColor
        )
    }
}
