/*
 * Builds the SVG as a string in drawing order: region images first, the template artwork over
 * them, and the border last, so each later element covers the ones before it. Per-axis scale
 * factors map page units to output pixels. A page with no positive size on an axis leaves that
 * axis unscaled. Only regions whose component image has a remote location are drawn.
 */
package com.zenvatia.printicularandroid.ui.cropingsupport

import com.galvaren.printicularsdk.model.jsonapi.base.IBorder
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * Writes the SVG of one rendered page: each region's rendered image (by the URL it will have once
 * uploaded) at the region's place, the template's own artwork over them, and the card border if the
 * product has one. Region positions are in page units and are scaled to the output size.
 */
class SvgGenerator {

    fun generateSvg(
        product: IProduct?,
        page: ProductTemplatePage?,
        width: Int,
        height: Int,
        images: List<ImageRegionConfiguration>,
        textRegionConfiguration: List<TextRegionConfiguration>,
        border: IBorder?
    ): String? {
        if (width <= 0 || height <= 0) {
            return null
        }
        // Example: a page 1000 units wide, rendered at width 500, gives scaleX 0.5, so a region at
        // x 200 is drawn at 100.
        val scaleX = page?.width?.takeIf { it > 0 }?.let { width.toDouble() / it } ?: 1.0
        val scaleY = page?.height?.takeIf { it > 0 }?.let { height.toDouble() / it } ?: 1.0

        val svg = StringBuilder()
        svg.append("""<svg xmlns="http://www.w3.org/2000/svg" xmlns:xlink="http://www.w3.org/1999/xlink" """)
        svg.append("""width="$width" height="$height" viewBox="0 0 $width $height">""")
        (images + textRegionConfiguration).forEach { configuration ->
            appendRegionImage(svg, configuration, scaleX, scaleY, width, height)
        }
        // The artwork is stretched over the whole output with preserveAspectRatio none, so it
        // covers every region image written before it.
        page?.getProductTemplateTemplates()?.url?.let { templateUrl ->
            svg.append("""<image xlink:href="${escape(templateUrl)}" x="0" y="0" width="$width" height="$height" preserveAspectRatio="none"/>""")
        }
        if (border != null && border.size > 0) {
            // An SVG stroke is centred on its path, so insetting by half the border keeps the
            // whole stroke inside the image. A border of 20 on a 500-wide image gives a rectangle
            // starting at x 10 and 480 wide, painted from 0 to 20 and from 480 to 500.
            val inset = border.size / 2.0
            svg.append("""<rect x="$inset" y="$inset" width="${width - border.size}" height="${height - border.size}" """)
            svg.append("""fill="none" stroke="#FFFFFF" stroke-width="${border.size}"/>""")
        }
        svg.append("</svg>")
        return svg.toString()
    }

    private fun appendRegionImage(
        svg: StringBuilder,
        configuration: ProductTemplateRegionConfiguration,
        scaleX: Double,
        scaleY: Double,
        width: Int,
        height: Int
    ) {
        // A region with no remote file location writes nothing.
        val url = configuration.componentImage?.remoteFileLocation ?: return
        val region: ProductTemplateRegion? = configuration.productTemplateRegion
        val x = (region?.x ?: 0.0) * scaleX
        val y = (region?.y ?: 0.0) * scaleY
        // Without a template region, the image sits at the origin and fills the whole output.
        val regionWidth = region?.width?.let { it * scaleX } ?: width.toDouble()
        val regionHeight = region?.height?.let { it * scaleY } ?: height.toDouble()
        svg.append("""<image xlink:href="${escape(url)}" x="$x" y="$y" width="$regionWidth" height="$regionHeight" preserveAspectRatio="none"/>""")
    }

    /**
     * The ampersand is replaced first, so the ampersands of entities added afterwards are not
     * escaped again. These four replacements let the URL sit inside a double-quoted XML attribute.
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
}
