/*
 * Outgoing JSON:API resource of type ImageTransformUpload that pairs an image URL with a
 * relationship to the transform type to apply. Callers work through the interface properties,
 * while the private fields hold what gets serialised.
 */
package com.galvaren.printicularsdk.model.jsonapi.imagetransformations

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformType
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformUploadRequest

@Type("ImageTransformUpload")
class ImageTransformUploadRequest : IImageTransformUploadRequest {
    @Id
    var id: String? = null

    @Relationship("imageTransformType")
    private var transformType: ImageTransformType? = null

    @JsonProperty("imageUrl")
    private var imageUrl: String? = null

    /**
     * The setter keeps only the id of the given type by building a fresh ImageTransformType, so
     * the relationship carries no name or images. A null value, or one whose id is null, clears
     * the relationship.
     */
    override var imageTransformType: IImageTransformType?
        get() = transformType
        set(value) {
            if (value != null && value.id != null) {
                val idOnlyTransformType = ImageTransformType()
                idOnlyTransformType.id = value.id
                this.transformType = idOnlyTransformType
            } else {
                this.transformType = null
            }
        }

    /**
     * uploadUrl reads and writes the private imageUrl field that is serialised as "imageUrl".
     */
    override var uploadUrl: String?
        get() = imageUrl
        set(value) {
            imageUrl = value
        }
}
