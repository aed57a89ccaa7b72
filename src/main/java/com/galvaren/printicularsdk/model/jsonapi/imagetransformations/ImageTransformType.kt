/*
 * JSON:API resource of type ImageTransformType with an id, a display name and its sample images.
 * The images list is resolved through the JSON:API relationship named imageTransformTypeImages,
 * not read as a plain attribute.
 */
package com.galvaren.printicularsdk.model.jsonapi.imagetransformations

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformType

import java.io.Serializable

@Type("ImageTransformType")
class ImageTransformType : Serializable,
    IImageTransformType {
    @Id
    override var id: String? = null

    @JsonProperty("name")
    override var name: String? = null
    @Relationship("imageTransformTypeImages")
    override var images: List<ImageTransformTypeImage>? = null
}
