/*
 * Extension functions on ImageRegionConfiguration that find the template page holding a region and
 * copy an edit from TemplateRegionInformation into the configuration. saveRegionConfiguration
 * converts the edit's values from the editing view into the region's scale using two private scale
 * helpers. It then sets the transforms, perspective, filter and region, marks the configuration as
 * edited, and clears the component image's uploaded flag.
 */
package com.zenvatia.printicularandroid.extensions

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.screen.edittemplates.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.util.ImageSizeCalculator

/**
 * The receiver is not used. Pages are visited in order, and the first page whose allRegions
 * contains an element equal to the region is returned. A null variant, null pages or no match
 * gives null.
 */
fun ImageRegionConfiguration.getPageFromVariantAndRegion(
    templateVariant: ProductTemplateVariant?,
    productTemplateRegion: ProductTemplateRegion?
): ProductTemplatePage? {
    templateVariant?.pages?.forEach { page ->
        if (page.allRegions.any { productTemplateRegion == it }) {
            return page
        }
    }
    return null
}
fun ImageRegionConfiguration.saveRegionConfiguration(
    regionInformation: TemplateRegionInformation,
    region: ProductTemplateImageRegion?,
    filter: FilterType? = null
) {
    // A missing stored image size becomes 0. That makes imageScaleRatio fall back to 1 on that
    // axis.
    val imageWidth: Float = imageWidth ?: 0.0f
    val imageHeight: Float = imageHeight ?: 0.0f
    val viewWidth: Float = regionInformation.viewWidth
    val viewHeight: Float = regionInformation.viewHeight
    val regionWidth: Float = region?.width?.toFloat() ?: 0.0f
    val regionHeight: Float = region?.height?.toFloat() ?: 0.0f
    // Converts lengths in the editing view into region units.
    val regionScale: Float = calculateRegionScale(
        viewWidth, viewHeight, regionWidth, regionHeight,
        ImageSizeCalculator.isPortrait(imageWidth, imageHeight)
    )
    // Relates the editing view to the image that was edited, taking the larger of the two axis
    // ratios.
    val imageScale: Float = calculateImageScale(
        regionInformation.viewWidth, regionInformation.viewHeight,
        regionInformation.imageWidth,
        regionInformation.imageHeight
    )
    // Suppose the edited image is 2000x1500 and the stored size is 1000x1000: the ratios are 2 and
    // 1.5, so the result is 2.
    val imageScaleRatio: Float = Math.max(
        if (imageWidth > 0) (regionInformation.imageWidth / imageWidth) else 1f,
        if (imageHeight > 0) (regionInformation.imageHeight / imageHeight) else 1f
    )
    hasBeenEdited = true
    // Scale and skew are multiplied by both imageScaleRatio and regionScale. Translations below
    // use imageScale times regionScale instead, and the perspective values are copied unchanged.
    setScaleX(regionInformation.xScale * imageScaleRatio * regionScale)
    setScaleY(regionInformation.yScale * imageScaleRatio * regionScale)
    setSkewX(regionInformation.xSkew * imageScaleRatio * regionScale)
    setSkewY(regionInformation.ySkew * imageScaleRatio * regionScale)
    setTranslationX(regionInformation.xTranslation * (imageScale * regionScale))
    setTranslationY(regionInformation.yTranslation * (imageScale * regionScale))
    setPerspective0(regionInformation.perspective0)
    setPerspective1(regionInformation.perspective1)
    setPerspective2(regionInformation.perspective2)
    setFilterType(filter)
    this.region = region
    // Has no effect when componentImage is null.
    componentImage?.isUploaded = false
}

/**
 * Suppose the region is 600x400 and the view is 300x400: zoomWidth is 2 and zoomHeight is 1. A
 * portrait image takes the larger value, 2, and any other image takes the smaller value, 1.
 */
private fun calculateRegionScale(
    viewWidth: Float,
    viewHeight: Float,
    regionWidth: Float,
    regionHeight: Float,
    isPortrait: Boolean
): Float {
    val zoomWidth: Float = regionWidth / viewWidth
    val zoomHeight: Float = regionHeight / viewHeight
    return when {
        isPortrait -> Math.max(zoomWidth, zoomHeight)
        else -> Math.min(zoomWidth, zoomHeight)
    }
}

/**
 * Suppose the view is 300x400 and the image is 600x1000: the ratios are 0.5 and 0.4, so the result
 * is 0.5.
 */
private fun calculateImageScale(
    viewWidth: Float,
    viewHeight: Float,
    imageWidth: Float,
    imageHeight: Float
): Float {
    val zoomWidth: Float = viewWidth / imageWidth
    val zoomHeight: Float = viewHeight / imageHeight
    return Math.max(zoomWidth, zoomHeight)
}
