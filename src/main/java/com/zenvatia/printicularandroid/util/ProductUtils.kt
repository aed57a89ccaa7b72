package com.zenvatia.printicularandroid.util

import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.extensions.getPhotoBookFrameType
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Product groupings: special categories (sold only where a store offers them), art-print products
 * and the products a designer template can be printed on.
 */
class ProductUtils {
    companion object {
        private val SPECIAL_CATEGORY_IDS = listOf(
            BuildConfig.SPECIAL_CATEGORY_CARD,
            BuildConfig.SPECIAL_CATEGORY_MAGNET,
            BuildConfig.SPECIAL_CATEGORY_PANEL,
            BuildConfig.SPECIAL_CATEGORY_ORNAMENT,
            BuildConfig.SPECIAL_CATEGORY_CALENDAR,
            BuildConfig.SPECIAL_CATEGORY_PUZZLE
        )
        private const val RATIO_TOLERANCE = 0.01

        fun isSpecialCategoryProduct(product: IProduct): Boolean = SPECIAL_CATEGORY_IDS.contains(product.categoryId)

        /**
         * Products tagged as art prints are left out.
         */
        fun getNonArtPrintProducts(products: List<IProduct>): List<IProduct> = products.filterNot { isArtPrintProduct(it) }

        /**
         * Products whose shape matches one of the template's variants (within 0.01 of its ratio).
         * Art-print products are offered only when enableArtPrints is set.
         */
        fun getDesignerPrintProducts(originalProducts: List<IProduct>, photo: DesignerPrintsPhoto, enableArtPrints: Boolean): List<IProduct> {
            val variants: List<Photo> = photo.relatedPhotos.ifEmpty { listOf(photo) }
            val candidates = if (enableArtPrints) originalProducts else getNonArtPrintProducts(originalProducts)
            return candidates.filter { product ->
                val productRatio = ratio(product.getPixelWidth(true) ?: 0, product.getPixelHeight(true) ?: 0) ?: return@filter false
                variants.any { variant ->
                    val variantRatio = ratio(variant.width, variant.height)
                    variantRatio != null && abs(variantRatio - productRatio) < RATIO_TOLERANCE
                }
            }
        }

        /**
         * The product image that frames the photo: for a frame type (photo-book pages and covers)
         * the product's image of that type, else, for a framed product, its framed image of the
         * photo's orientation (the first framed image when none matches). Null when there is none.
         */
        fun getSuitableFrame(photo: Photo?, product: IProduct, frameType: FrameType? = null): IProductImage? {
            val images = product.productImages.orEmpty()
            if (frameType != null) {
                return images.firstOrNull { it.getPhotoBookFrameType() == frameType }
            }
            if (product.hasFrame() != true) {
                return null
            }
            val framed = images.filter { it.productImageMetaData?.productImageFrame != null }
            val isPortrait = ImageSizeCalculator().isPortrait(photo)
            return framed.firstOrNull { image ->
                val frame = image.productImageMetaData?.productImageFrame
                ImageSizeCalculator.isPortrait((frame?.width ?: 0).toFloat(), (frame?.height ?: 0).toFloat()) == isPortrait
            } ?: framed.firstOrNull()
        }

        fun hasSameAspectRatio(product: IProduct?, otherProduct: IProduct?): Boolean {
            val ratio = ratio(product?.getPixelWidth(true) ?: 0, product?.getPixelHeight(true) ?: 0) ?: return false
            val otherRatio = ratio(otherProduct?.getPixelWidth(true) ?: 0, otherProduct?.getPixelHeight(true) ?: 0) ?: return false
            return abs(ratio - otherRatio) < RATIO_TOLERANCE
        }

        private fun isArtPrintProduct(product: IProduct): Boolean =
            product.productTags.orEmpty().any { it.name == BuildConfig.TAG_ART_PRINT }

        private fun ratio(width: Int, height: Int): Double? =
            if (width <= 0 || height <= 0) null else max(width, height).toDouble() / min(width, height)
    }
}
