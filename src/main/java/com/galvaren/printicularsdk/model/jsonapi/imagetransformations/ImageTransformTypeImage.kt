/*
 * JSON:API resource for one image attached to a transform type. It carries a hash, a MIME type,
 * full and thumbnail URLs, and metadata read from the "metaData" attribute as a plain nested
 * object.
 */
package com.galvaren.printicularsdk.model.jsonapi.imagetransformations

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformTypeImage
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformTypeImageMetaData

@Type("ImageTransformTypeImage")
class ImageTransformTypeImage : IImageTransformTypeImage {
    @JsonProperty("hash")
    override var hash: String? = null
    @JsonProperty("mimeType")
    override var mimeType: String? = null

    @JsonProperty("metaData")
    override var metaData: ImageTransformTypeImageMetaData? = null

    @JsonProperty("thumbnailUrl")
    override var thumbnailUrl: String? = null

    @JsonProperty("url")
    override var url: String? = null

    /**
     * id is lateinit, so reading it before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    @Id
    override lateinit var id: String
}
