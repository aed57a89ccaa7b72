/*
 * Models an image resource of type "ProductImage" read from a JSON:API response and exposes it
 * through IProductImage. Scalar attributes land in private fields, and the getters return them
 * unchanged. The "metaData" object is parsed into a ProductImageMetaData, and this class reads and
 * writes that object's frame. The same payload may also carry "meta_data", which is kept as an
 * untyped JsonNode beside the typed object.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageFrame
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageMetaData
import java.io.Serializable

@Type(value = "ProductImage")
class ProductImage: Serializable, IProductImage {

    @field:Id
    private var id: String? = null

    @JsonProperty("metaData")
    private var productImageMetaData = ProductImageMetaData()

    @JsonProperty("meta_data")
    private var metaData: JsonNode? = null
    override fun getMetaData(): JsonNode? = metaData

    @JsonProperty("width")
    private var width: Int? = null
    override fun getWidth(): Int? = width

    @JsonProperty("height")
    private var height: Int? = null
    override fun getHeight(): Int? = height

    @JsonProperty("url")
    private var url: String? = null
    override fun getUrl(): String? = url

    @JsonProperty("thumbnail")
    var thumbnail: String? = null
        private set

    @JsonProperty("hash")
    private var hash: String? = null
    override fun getHash(): String? = hash

    @JsonProperty("mime")
    var mime: String? = null
        private set

    /**
     * Never returns null: an image without a deserialized id yields an empty string.
     */
    override fun getId(): String {
        return id ?: ""
    }

    override fun getThumbnailUrl(): String? {
        return thumbnail
    }

    override fun getMimeType(): String? {
        return mime
    }

    override fun getProductImageFrame(): IProductImageFrame? {
        return productImageMetaData.getFrame()
    }

    fun setProductImageFrame(productImageFrame: ProductImageFrame) {
        productImageMetaData.setFrame(productImageFrame)
    }

    @JsonDeserialize(`as` = ProductImageMetaData::class)
    override fun setProductImageMetaData(productImageMetaData: IProductImageMetaData) {
        this.productImageMetaData = productImageMetaData as ProductImageMetaData
    }

    override fun getProductImageMetaData(): ProductImageMetaData {
        return productImageMetaData
    }
}
