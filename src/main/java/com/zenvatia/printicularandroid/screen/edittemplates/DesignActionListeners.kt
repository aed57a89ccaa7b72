/*
 * Declares the callback types that the design-editing pieces use to report user choices: regions
 * and frame types, designs, products, filters, text fonts, colors and settings, image edits, and
 * template paging. The outer interface has no members of its own and only groups the nested
 * interfaces, so each one is implemented separately. Several callbacks pass both the new choice
 * and the previous one, so a receiver can compare or revert without keeping its own copy.
 */
package com.zenvatia.printicularandroid.screen.edittemplates

import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

interface DesignActionListeners {

    /**
     * Both methods have empty default bodies, so an implementer overrides only the one it needs.
     * The region argument may be null.
     */
    interface SelectionListener {
        fun onItemSelected(productTemplateRegion: ProductTemplateRegion?) {}
        fun onSelect(frameType: FrameType) {}
    }

    // Action Listener used when a template is selected...
    interface ActionListener {
        /**
         * All three arguments are nullable, so a receiver must handle a cleared design, the
         * absence of any earlier design, and a missing product.
         */
        fun onDesignSelected(
            design: ProductTemplate?,
            previouslySelectedDesign: ProductTemplate?,
            forProduct: IProduct?
        )
    }

    // Action Listener used when a product is selected...
    interface ProductActionListener {
        fun onProductSelected(product: IProduct, previouslySelectedProduct: IProduct?)
    }

    interface OnFilterSelectedListener {
        fun onFilterSelected(filter: FilterType)
    }

    /**
     * This takes two separate lists: the positions to refresh and the tags that are now selected.
     * The signature does not tie their lengths together.
     */
    interface FilterSelectionListener {
        fun onFilterSelected(
            indicesToUpdate: List<Int>,
            selectedFilters: List<ProductTemplateGroupTag>
        )
    }

    interface TextEditControlsListener {
        fun onTextEditSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun onColorSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun onFontSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun onSizeSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun onAlignSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration)
    }

    // Whenever a font is selected..
    interface TextFontConfigListener {
        fun onFontSelected(newFont: IFont, oldFont: IFont)
    }

    // Whenever a text color is selected..
    interface TextColorConfigListener {
        fun onColorSelected(newColor: IColor, oldColor: IColor)
    }

    // Whenever a text region config is edited
    interface TextRegionConfigEditListener {
        fun updateView(textRegionConfiguration: TextRegionConfiguration)

        /**
         * Unlike updateView, this returns a Boolean for the given configuration, so it can be
         * asked separately from applying the configuration.
         */
        fun wouldUpdateBreachBounds(
            textRegionConfiguration: TextRegionConfiguration
        ): Boolean
    }

    // Whenever an image region config is edited
    interface ImageRegionConfigurationListener {
        fun updateView(imageRegionConfiguration: ImageRegionConfiguration)
    }

    interface PagingListener {
        /**
         * onPageComplete delivers one batch of templates. onLastPageLoaded carries no data and is
         * a separate signal.
         */
        fun onPageComplete(templates: List<ProductTemplate>)
        fun onLastPageLoaded()
    }
}
