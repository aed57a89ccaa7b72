package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.galvaren.printicularsdk.model.jsonapi.base.IImageData
import java.io.Serializable

/**
 * One entry of a line item's metaData "imageData" list. No field of it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class V2LineItemMetaDataImageData : Serializable, IImageData
