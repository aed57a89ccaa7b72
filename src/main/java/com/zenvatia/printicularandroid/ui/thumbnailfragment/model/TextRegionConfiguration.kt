package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateTextRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.printicularandroid.model.ComponentImage

/**
 * A text region of a template page: the template's default text settings, what the user changed
 * (each value null while unchanged), the size limits and the colours and fonts to choose from.
 */
class TextRegionConfiguration(
    templateVariant: ProductTemplateVariant?,
    val region: ProductTemplateTextRegion,
    componentImage: ComponentImage?,
    val defaultSettings: TextRegionSettings,
    var color: IColor?,
    var text: String?,
    var textSize: Int?,
    val minimumTextSize: Int,
    var font: IFont?,
    var alignment: TextAlignment?,
    val maximumTextSize: Int?,
    val textColors: List<IColor>,
    val fonts: List<IFont>
) : ProductTemplateRegionConfiguration(templateVariant, region, componentImage) {

    /**
     * The settings in force: each changed value, else the template's default.
     */
    val currentSettings: TextRegionSettings
        get() = TextRegionSettings(
            color ?: defaultSettings.color,
            text ?: defaultSettings.text,
            textSize ?: defaultSettings.textSize,
            font ?: defaultSettings.font,
            alignment ?: defaultSettings.alignment
        )
}
