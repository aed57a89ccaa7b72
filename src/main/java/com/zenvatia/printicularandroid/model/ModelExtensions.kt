/*
 * Picks the product template variant whose first page has the same aspect ratio as a product.
 * Every ratio is taken as the long side divided by the short side, so portrait and landscape
 * shapes compare equal. The product's ratio comes from its photo-book cover, from a `W:H` ratio
 * override, or from its pixel size, in that order of preference. Variants are ranked by how close
 * their first page's ratio is to it, and the closest is kept only if it lies within 0.01.
 */
package com.zenvatia.printicularandroid.model

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Returns null for a null product, a zero pixel side, missing variants, or no close match. For
 * example, 3000×2000 px gives 1.5; a variant whose first page is 4×6 also gives 1.5, a difference
 * of 0, so it is returned.
 */
fun ProductTemplate.getVariantFromProduct(product: IProduct?): ProductTemplateVariant? {
    val pixelWidth = product?.getPixelWidth(true) ?: 0
    val pixelHeight = product?.getPixelHeight(true) ?: 0
    val productMaxSide = max(pixelWidth, pixelHeight)
    val productMinSide = min(pixelWidth, pixelHeight)
    // Both sides must be non-zero; a null product reaches here as 0×0 and returns null.
    if (productMaxSide == 0 || productMinSide == 0) {
        return null
    }

    val ratioOverride = product?.productMetaData?.ratioOverride
    val productRatio = when {
        product != null && product.isPhotoBookProduct() -> {
            val photoBookMetaData = product.productMetaData?.photoBookMetaData
            val coverMaxSide = max(photoBookMetaData?.cover?.width ?: 0.0, photoBookMetaData?.cover?.height ?: 0.0)
            val coverMinSide = min(photoBookMetaData?.cover?.width ?: 0.0, photoBookMetaData?.cover?.height ?: 0.0)
            coverMaxSide / coverMinSide
        }
        ratioOverride == null -> {
            productMaxSide / productMinSide.toDouble()
        }
        else -> {
            // An override such as `"4:3"` gives 4 / 3 ≈ 1.333, and `"3:4"` gives the same value.
            val ratioOverrideArray = ratioOverride.split(":")
            val ratioWidth = ratioOverrideArray[0].toDouble()
            val ratioHeight = ratioOverrideArray[1].toDouble()
            max(ratioWidth, ratioHeight) / min(ratioWidth, ratioHeight)
        }
    }

    // Variants without pages sort last with `MAX_VALUE`, and the stable sort keeps the template's
    // own order when two variants are equally close.
    val variant = variants?.sortedBy { variant ->
        // Find the variant with the closest ratio as our target product
        val page = variant.pages?.firstOrNull()
        if (page != null) abs(productRatio - getTemplateRatio(page)) else Double.MAX_VALUE

    }?.firstOrNull()

    // Validate that the selected variant has a ratio within 0.01 of the source product
    return variant?.pages?.firstOrNull()?.let { page ->
        if (abs(productRatio - getTemplateRatio(page)) < 0.01) {
            return@let variant
        }
        return@let null
    }
}

/**
 * Helper function to fetch the comparable ratio from the first page of a raw variant
 */
private fun getTemplateRatio(page: ProductTemplatePage): Double {
    // A missing width or height counts as 0.
    val pageMaxSide = max(page.width?.toDouble() ?: 0.0, page.height?.toDouble() ?: 0.0)
    val pageMinSide = min(page.width?.toDouble() ?: 0.0, page.height?.toDouble() ?: 0.0)
    return pageMaxSide / pageMinSide
}
