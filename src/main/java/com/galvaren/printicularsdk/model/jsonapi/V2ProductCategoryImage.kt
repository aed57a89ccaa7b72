/*
 * Holds one category image resource parsed from a JSON:API document. Its hash, pixel size, MIME
 * type, URL and metadata are exposed unchanged through ICategoryImage.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.ICategoryImage
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageMetaData
import java.io.Serializable

@Type("CategoryImage")
class V2ProductCategoryImage : ICategoryImage, Serializable {

    @Id
    private var id: String? = null

    @JsonProperty("hash")
    private var hash: String? = null

    @JsonProperty("height")
    private var height: Int? = null

    @JsonProperty("metaData")
    private var metaData: ProductImageMetaData? = null

    @JsonProperty("mime")
    private var mime: String? = null

    @JsonProperty("url")
    private var url: String? = null

    @JsonProperty("width")
    private var width: Int? = null

    /**
     * These id accessors sit outside ICategoryImage.
     */
    fun getId(): String? = id

    fun setId(id: String?) {
        this.id = id
    }

    override fun getHash(): String? = hash

    /**
     * Height and width are returned as parsed, so either is null when the document omits it.
     */
    override fun getHeight(): Int? = height

    override fun getMime(): String? = mime

    override fun getUrl(): String? = url

    override fun getWidth(): Int? = width

    /**
     * Returns the ProductImageMetaData field widened to its interface.
     */
    override fun getProductImageMetaData(): IProductImageMetaData? = metaData
}
