package com.zenvatia.printicularandroid.util

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import kotlin.math.max
import kotlin.math.min

/**
 * Orientation of photos and sizes.
 */
class ImageSizeCalculator {

    /**
     * A photo is portrait when it is taller than wide; a missing photo is not.
     */
    fun isPortrait(photo: Photo?): Boolean = photo != null && isPortrait(photo.width.toFloat(), photo.height.toFloat())

    fun isLandscapePhoto(photo: Photo?): Boolean = photo != null && photo.width > photo.height

    fun isSquarePhoto(photo: Photo?): Boolean = photo != null && photo.width == photo.height

    /**
     * Whether the photo has enough pixels for the product: on each side at least the share of the
     * product's pixel size given by minimumShare, else by the product's warning percentage (a
     * fraction, or a percentage when above 1), else all of it. Sides are compared long to long.
     */
    fun isPhotoLargeEnoughForProduct(photo: Photo, product: IProduct, minimumShare: Double?): Boolean {
        val productLong = max(product.getPixelWidth(false) ?: 0, product.getPixelHeight(false) ?: 0)
        val productShort = min(product.getPixelWidth(false) ?: 0, product.getPixelHeight(false) ?: 0)
        if (productLong <= 0 || productShort <= 0 || photo.width <= 0 || photo.height <= 0) return true
        val share = (minimumShare ?: product.warningResolutionPercentage ?: 1.0).let { if (it > 1) it / 100 else it }
        return max(photo.width, photo.height) >= productLong * share && min(photo.width, photo.height) >= productShort * share
    }

    companion object {
        fun isPortrait(width: Float, height: Float): Boolean = height > width
    }
}
