package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * One entry of a line item's original or processed image list: an uploaded image by its URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class V2LineItemImage() : Serializable {
    @JsonProperty("url")
    var url: String? = null

    @JsonProperty("checksum")
    var checksum: String? = null

    @JsonProperty("sortOrder")
    var sortOrder: Int? = null

    constructor(url: String?, checksum: String?, sortOrder: Int?) : this() {
        this.url = url
        this.checksum = checksum
        this.sortOrder = sortOrder
    }
}
