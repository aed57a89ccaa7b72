/*
 * Plain Jackson-mapped object, not a JSON:API resource, nested under an image's metaData
 * attribute. It wraps the "mobile" block, which stays null when that block is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi.imagetransformations

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformTypeImageMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformTypeImageMobileMetaData

import java.io.Serializable

class ImageTransformTypeImageMetaData : Serializable,
    IImageTransformTypeImageMetaData {
    @JsonProperty("mobile")
    override var mobileMetaData: ImageTransformTypeImageMobileMetaData? = null
}
