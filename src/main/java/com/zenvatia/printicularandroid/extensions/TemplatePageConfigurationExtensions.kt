/*
 * Renders a template page configuration to an SVG file in the app's cache directory and returns a
 * holder carrying its path, pixel size, optional photo and sort order. Image dimensions come from
 * the product's pixel size, oriented by the product's orientation override, else by the page's
 * width and height, else by the first image region, else as landscape. SvgGenerator builds the
 * markup from the page, its image and text regions and the card border, and the result is written
 * to a freshly named file; any write failure yields null.
 */
package com.zenvatia.printicularandroid.extensions

import android.content.Context
import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.SvgFileHolder
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.ui.cropingsupport.SvgGenerator
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import java.io.File
import java.util.UUID

fun TemplatePageConfiguration.getSvgFileHolder(
    product: IProduct? = null,
    context: Context,
    isProductFirstOrderItem : Boolean = false,
    lineItem : V2LineItem,
): SvgFileHolder? {

    // Determine the pixel width/height to use depending on the products orientation override
    // setting - if any specified
    val pixelWidth = product?.getPixelWidth(true) ?: 0
    // Without a product both dimensions are 0, so the SVG is generated at size 0 by 0.
    val pixelHeight = product?.getPixelHeight(true) ?: 0

    // The pair is ordered width to height, e.g. pixels 1200 by 1800 with LANDSCAPE gives 1800 to
    // 1200 and with PORTRAIT gives 1200 to 1800.
    val (imageWidth, imageHeight) = when (product?.productMetaData?.orientationOverride) {
        ProductMetaData.OrientationOverride.PORTRAIT -> Math.min(pixelWidth, pixelHeight) to Math.max(
            pixelWidth,
            pixelHeight
        )
        ProductMetaData.OrientationOverride.LANDSCAPE -> Math.max(pixelWidth, pixelHeight) to Math.min(
            pixelWidth,
            pixelHeight
        )
        else -> {
            // Determine if we can determine the orientation from the template's page configuration
            page?.let {
                // Equal width and height fall to the else branch and are treated as landscape.
                if ((it.width ?: 0L) < (it.height ?: 0L)) {
                    // Portrait orientation
                    Math.min(pixelWidth, pixelHeight) to Math.max(pixelWidth, pixelHeight)
                } else {
                    // Landscape orientation
                    Math.max(pixelWidth, pixelHeight) to Math.min(pixelWidth, pixelHeight)
                }
            } ?: (regionConfigurations.firstOrNull() as? ImageRegionConfiguration)?.let { imageRegion ->
                if ((imageRegion.imageWidth ?: 0f) < (imageRegion.imageHeight
                        ?: 0f)
                ) {
                    // Portrait orientation
                    Math.min(pixelWidth, pixelHeight) to Math.max(pixelWidth, pixelHeight)
                } else {
                    // Landscape orientation
                    Math.max(pixelWidth, pixelHeight) to Math.min(pixelWidth, pixelHeight)
                }
            } ?: (Math.max(pixelWidth, pixelHeight) to Math.min(pixelWidth, pixelHeight))

        }
    }

    val svgString = SvgGenerator().generateSvg(
        product = product,
        page = page,
        width = imageWidth,
        height = imageHeight,
        images = regionConfigurations.filterIsInstance<ImageRegionConfiguration>(),
        textRegionConfiguration = regionConfigurations.filterIsInstance<TextRegionConfiguration>(),
        border = product?.productMetaData?.card?.border
    )

    // A random name gives each call its own file.
    val fileName = "${UUID.randomUUID()}.svg"

    val file = File(context.cacheDir, fileName)

    try {
        if (!file.exists()) {
            file.createNewFile()
        }

        // A null SVG string throws here and is handled by the catch below, returning null.
        file.writeText(svgString!!)
    } catch (ex: Exception) {
        ex.printStackTrace()
        return null
    }

    return SvgFileHolder(file.path).apply {
        this.pixelWidth = imageWidth
        this.pixelHeight = imageHeight
        if(isProductFirstOrderItem) {
            // Needs at least one photo on the line item; first() throws on an empty list.
            this.photo = lineItem.photos.first()
        }
        this.sortOrder = when (selectedTemplate?.templateType) {
            "card-inside-right" -> 3
            "card-inside-left" -> 4
            "card-back" -> 2
            "card-front" -> 5
            // A missing template type sorts the same as a card front.
            null -> 5
            else -> 1

        }
    }
}
