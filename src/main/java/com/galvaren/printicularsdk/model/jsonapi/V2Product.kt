/*
 * Holds one product resource parsed from a JSON:API document. Plain attributes come from
 * @JsonProperty fields, and @Relationship fields take the prices, images, tags, print service and
 * category resolved by jsonapi-converter. Most IProduct getters pass fields through, but several
 * derive values. Category and print service ids prefer the related resource and fall back to the
 * flat id attribute. Pixel sizes can add the wrap taken from the metadata, and the product ratio
 * is computed from the pixel sizes. Metadata starts as an empty ProductMetaData, so the
 * metadata-based getters have an object to read when the attribute is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IPrice
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.galvaren.printicularsdk.model.jsonapi.base.IProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IProductTag
import java.io.Serializable
import kotlin.math.max
import kotlin.math.min

@Type("Product")
class V2Product : IProduct, Serializable {
    @Id
    private var id: String? = null

    @JsonProperty("name")
    private var name: String? = null

    @JsonProperty("categoryName")
    private var categoryName: String? = null

    @JsonProperty("checksum")
    private var checkSum: String? = null

    @JsonProperty("createdAt")
    private var createdAt: String? = null

    @JsonProperty("deletedAt")
    private var deletedAt: String? = null

    @JsonProperty("displayFinish")
    private var displayFinish: String? = null

    @JsonProperty("finish")
    private var finish: String? = null

    @JsonProperty("displaySize")
    private var displaySize: String? = null

    @JsonProperty("metric")
    private var metric: Boolean? = null

    @JsonProperty("width")
    private var width: Double? = null

    @JsonProperty("height")
    private var height: Double? = null

    @JsonProperty("maxImages")
    private var maxImages: Int? = null

    /**
     * This field is non-null and defaults to an empty object. That lets isProductFolded, getWrap,
     * hasFrame and the template getters call into it without a null check.
     */
    @JsonProperty("metaData")
    private var productMetaData: ProductMetaData = ProductMetaData()

    @JsonProperty("minimumResolution")
    private var minimumResolution: Int? = null

    @JsonProperty("minImages")
    private var minImages: Int? = null

    @JsonProperty("position")
    private var position: Int? = null

    @Relationship("prices")
    private var prices: List<V2Price>? = null

    @JsonProperty("productCode")
    private var productCode: String? = null

    @Relationship("productImages")
    private var productImages: List<ProductImage>? = null

    @Relationship("productTags")
    private var productTags: List<ProductTag>? = null

    @JsonProperty("secondaryProductCode")
    private var secondaryProductCode: String? = null

    @JsonProperty("shortDescription")
    private var shortDescription: String? = null

    @JsonProperty("updatedAt")
    private var updatedAt: String? = null

    /**
     * Flat id attribute. getPrintServiceId uses it only when the related printService is missing
     * or its id does not parse as an Int.
     */
    @JsonProperty("printServiceId")
    private var printServiceId: Int? = null

    @Relationship("printService")
    private var printService: V2PrintService? = null

    @JsonProperty("pixelWidth")
    private var pixelWidth: Int? = null

    @JsonProperty("pixelHeight")
    private var pixelHeight: Int? = null

    @JsonProperty("longDescription")
    private var longDescription: String? = null

    @JsonProperty("size")
    private var size: String? = null

    @JsonProperty("categoryId")
    private var categoryId: Int? = null

    @Relationship("category")
    private var category: V2Category? = null

    @JsonProperty("parentProductId")
    private var parentProductId: Int? = null

    override fun getCategory(): ICategory? = category

    override fun getId(): String? = id

    override fun getName(): String? = name

    /**
     * Uses the categoryName attribute first. When that is null it uses the name of the related
     * category, and null if there is no category.
     */
    override fun getCategoryName(): String? = if (categoryName != null) categoryName else category?.getName()

    override fun getDisplayHeight(): Double? = height

    override fun getDisplayWidth(): Double? = width

    override fun getMaximumImages(): Int? = maxImages

    override fun getMinimumResolution(): Int? = minimumResolution

    /**
     * The related category id parsed as an Int comes first, then the categoryId attribute, then 0.
     * For example, an id of "12" gives 12, while a non-numeric id with no categoryId gives 0.
     */
    override fun getCategoryId(): Int = category?.getId()?.toIntOrNull() ?: categoryId ?: 0

    override fun getDeletedAt(): String? = deletedAt

    override fun getDisplayFinish(): String? = displayFinish

    override fun getDisplaySize(): String? = displaySize

    override fun getPosition(): Int? = position

    /**
     * toList builds a new list typed by the interface, and null stays null. The images and tags
     * getters below work the same way.
     */
    override fun getPrices(): List<IPrice>? = prices?.toList()

    override fun getProductCode(): String? = productCode

    override fun getProductImages(): List<IProductImage>? = productImages?.toList()

    override fun getProductTags(): List<IProductTag>? = productTags?.toList()

    /**
     * True only when the metadata has card data that reports folded. No card data gives false.
     */
    override fun isProductFolded(): Boolean = productMetaData.getCard()?.isFolded() ?: false

    override fun getSecondaryProductCode(): String? = secondaryProductCode

    override fun getShortDescription(): String? = shortDescription

    override fun getUpdatedAt(): String? = updatedAt

    /**
     * Follows the same order as getCategoryId: the related printService id parsed as an Int, then
     * the printServiceId attribute, then 0.
     */
    override fun getPrintServiceId(): Int = printService?.getId()?.toIntOrNull() ?: printServiceId ?: 0

    override fun getCheckSum(): String? = checkSum

    override fun getCreatedAt(): String? = createdAt

    override fun getMetric(): Boolean? = metric

    override fun getMinimumImages(): Int? = minImages

    /**
     * Wrap from the metadata, or 0 when it has none. With 0, the pixel sizes that include wraps
     * equal the plain sizes.
     */
    fun getWrap(): Int = productMetaData.getWrap() ?: 0

    /**
     * With wraps, the wrap is added on both sides: pixelWidth 1000 and wrap 50 give 1100. A null
     * pixelWidth stays null in both modes, and getPixelHeight works the same way.
     */
    override fun getPixelWidth(includeWraps: Boolean): Int? =
            if (includeWraps) pixelWidth?.plus((getWrap() * 2)) else pixelWidth

    override fun getPixelHeight(includeWraps: Boolean): Int? =
            if (includeWraps) pixelHeight?.plus((getWrap() * 2)) else pixelHeight

    override fun getTemplateCategoryOverride(): String? = productMetaData.getTemplateCategoryOverride()

    override fun hasFrame() = productMetaData.isWithFrame

    /**
     * Missing pixel sizes count as 0, and a 0 on either side yields null instead of a ratio.
     */
    override fun getProductRatio() =
            (pixelWidth ?: 0).let { wPixels ->
                (pixelHeight ?: 0).let { hPixels ->
                    if (wPixels != 0 && hPixels != 0)
                        // Divides the shorter side by the longer side, so the result lies in (0,
                        // 1] whatever the orientation. Both 1200 by 1800 and 1800 by 1200 give
                        // 0.666.... The * 1.0 makes this floating-point division; integer division
                        // would give 0 for any non-square product.
                        min(wPixels, hPixels) * 1.0 / max(wPixels, hPixels)
                    else
                        null
                }
            }

    override fun getLongDescription(): String? = longDescription

    override fun getProductMetaData(): IProductMetaData? = productMetaData

    /**
     * A missing parent id reads as 0.
     */
    override fun getParentProductId() = parentProductId ?: 0

    override fun getDefaultProductTemplateId(): String? = productMetaData.getDefaultProductTemplateId()

    fun setDisplayFinish(displayFinish: String) {
        this.displayFinish = displayFinish
    }

    fun setDisplaySize(displaySize: String) {
        this.displaySize = displaySize
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun setLongDescription(longDescription: String?) {
        this.longDescription = longDescription
    }

    fun setPosition(position: Int?) {
        this.position = position
    }

    override fun setShortDescription(shortDescription: String?) {
        this.shortDescription = shortDescription
    }

    /**
     * Always null for this type.
     */
    override fun getWarningResolutionPercentage(): Double? {
        return null
    }
}
