/*
 * JSON:API resource of type ImageTransformUploadResult that carries only an id and an image URL.
 * It fits the shared upload-request interface onto its private imageUrl field.
 */
package com.galvaren.printicularsdk.model.jsonapi.imagetransformations

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformType
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformUploadRequest

@Type("ImageTransformUploadResult")
class ImageTransformResultRequest : IImageTransformUploadRequest {
    @Id
    var id: String? = null

    @JsonProperty("imageUrl")
    private var imageUrl: String? = null

    /**
     * uploadUrl is a view over imageUrl, so setting it changes what is written under "imageUrl".
     */
    override var uploadUrl: String?
        get() = imageUrl
        set(value) {
            imageUrl = value
        }

    /**
     * This resource has no transform type: reads always return null and writes are dropped.
     */
    override var imageTransformType: IImageTransformType?
        get() = null
        set(value) {}
}
