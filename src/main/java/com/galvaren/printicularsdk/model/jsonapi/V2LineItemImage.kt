package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * One entry of a line item's original or processed image list. No field of it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class V2LineItemImage : Serializable
