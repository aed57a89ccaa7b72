/*
 * Server reply for an ImageTransformUpload resource, sharing its JSON:API type name with the
 * request class. It reports the input and output URLs, a presigned thumbnail URL, the transform
 * status and a retry hint.
 */
package com.galvaren.printicularsdk.model.jsonapi.imagetransformations

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.enums.TransformStatus
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformUploadResponse

import java.io.Serializable

@Type("ImageTransformUpload")
class ImageTransformUploadResponse : Serializable,
    IImageTransformUploadResponse {
    @Id
    var id: String? = null

    @JsonProperty("imageUrl")
    override var imageUrl: String? = null

    @JsonProperty("outputUrl")
    override var outputUrl: String? = null

    @JsonProperty("presignedThumbnailUrl")
    override var presignedThumbnailUrl: String? = null

    /**
     * Mapped from the "retryIn" attribute and null when the reply has none.
     */
    @JsonProperty("retryIn")
    override var retryAfter: Int? = null

    @JsonProperty("status")
    override var status: TransformStatus? = null
}
