package com.galvaren.printicularsdk.model.jsonapi.base

import java.io.Serializable

/**
 * Serializable, so implementations and the lists they expose must hold serializable objects, or
 * Java serialization throws NotSerializableException.
 */
interface IProduct : Serializable {
    var id: String?
    val name: String?
    val productCode: String?
    val secondaryProductCode: String?
    var longDescription: String?
    var shortDescription: String?
    val createdAt: String?
    val updatedAt: String?
    val deletedAt: String?
    val displayFinish: String?
    val displaySize: String?

    val displayWidth: Double?
    val displayHeight: Double?

    val minimumImages: Int?
    val maximumImages: Int?
    val prices: List<IPrice>?
    val category: ICategory?

    /**
     * Returns the pixel width corresponding to the size of the product.
     *
     * @param includeWraps If true, the pixel width includes the wraps on either side
     *                              to account for the dimension of folds
     * @return null or pixelWidth
     */
    fun getPixelWidth(includeWraps: Boolean = false): Int?

    /**
     * Returns the pixel height corresponding to the size of the product.
     *
     * @param includeWraps If true, the pixel height includes the wraps on either side
     *                              to account for the dimension of folds
     * @return null or pixelHeight
     */
    fun getPixelHeight(includeWraps: Boolean = false): Int?

    val productImages: List<IProductImage>?
    val categoryName: String?
    val categoryId: Int
    /**
     * categoryId, parentProductId and printServiceId are non-null Int, unlike most members, so an
     * implementation must always supply a value.
     */
    val parentProductId: Int
    val printServiceId: Int
    val templateCategoryOverride: String?
    val defaultProductTemplateId: String?
    val minimumResolution: Int?
    val warningResolutionPercentage: Double?
    val productRatio: Double?
    val checkSum: String?
    val position: Int?
    val productMetaData: IProductMetaData?
    val isProductFolded: Boolean
    /**
     * hasFrame may return null, unlike isProductFolded, so check for null before branching on it.
     */
    fun hasFrame(): Boolean?
    val productTags: List<IProductTag>?
    val metric: Boolean?
}
