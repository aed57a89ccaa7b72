/*
 * Mobile-specific image metadata with a single flag mapped from "loadingIndicator", which defaults
 * to false when the key is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi.imagetransformations

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IImageTransformTypeImageMobileMetaData

class ImageTransformTypeImageMobileMetaData :
    IImageTransformTypeImageMobileMetaData {
    @JsonProperty("loadingIndicator")
    override var isLoadingIndicator = false
}
