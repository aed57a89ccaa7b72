package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.printicularandroid.model.ComponentImage
import java.io.Serializable

/**
 * The settings of one region of a template page, and the image rendered for it once rendered.
 */
open class ProductTemplateRegionConfiguration(
    val templateVariant: ProductTemplateVariant?,
    var productTemplateRegion: ProductTemplateRegion?,
    var componentImage: ComponentImage?
) : Serializable
