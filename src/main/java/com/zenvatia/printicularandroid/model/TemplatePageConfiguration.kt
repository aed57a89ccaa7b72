package com.zenvatia.printicularandroid.model

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import java.io.Serializable

/**
 * One page of a product as the user set it up: the template and page chosen, the selected region,
 * the settings of each image and text region, and the photo it shows.
 */
class TemplatePageConfiguration(
    val uuid: String,
    val selectedTemplate: ProductTemplate?,
    selectedTemplatePage: ProductTemplatePage?,
    var selectedRegion: ProductTemplateRegion?,
    val regionConfigurations: List<ProductTemplateRegionConfiguration>,
    val photo: Photo?
) : Serializable {
    val page: ProductTemplatePage? = selectedTemplatePage
}
