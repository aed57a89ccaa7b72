/*
 * Holds one image attached to a product list, parsed from a JSON:API resource and exposed through
 * IProductListImage.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListImage
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListImageMetaData
import java.io.Serializable

@Type("ProductListImage")
class V2ProductListImage : IProductListImage, Serializable {
    @Id
    private var id: String? = null

    @JsonProperty("url")
    private var url: String? = null

    @JsonProperty("hash")
    private var hash: String? = null

    /**
     * The JSON key "mime" is read into mimeType.
     */
    @JsonProperty("mime")
    private var mimeType: String? = null

    @JsonProperty("name")
    private var name: String? = null

    @JsonProperty("size")
    private var size: Int? = null

    @JsonProperty("width")
    private var width: Int? = null

    @JsonProperty("height")
    private var height: Int? = null

    @JsonProperty("metaData")
    private var metaData: V2ProductListImageMetaData? = null

    fun getId(): String? = id

    fun setId(id: String?) {
        this.id = id
    }

    override fun getHash(): String? = hash

    /**
     * Height, size and width read as 0 when absent, unlike the nullable string getters. Callers
     * therefore cannot tell a missing value from a real 0.
     */
    override fun getHeight(): Int = height ?: 0

    override fun getMimeType(): String? = mimeType

    override fun getName(): String? = name

    /**
     * The mobile display flags sit one level down, inside this metadata.
     */
    override fun getProductListImageMetaData(): IProductListImageMetaData? = metaData

    override fun getSize(): Int = size ?: 0

    override fun getUrl(): String? = url

    override fun getWidth(): Int = width ?: 0

}
