package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import java.io.Serializable

/**
 * JSON:API resource "Address": the delivery address of an order. The keys match the order's own
 * address attributes.
 */
@Type("Address")
class V2Address : Serializable {
    @Id
    var id: String? = null

    @JsonProperty("addressLine1")
    var lineOne: String? = null
        private set

    @JsonProperty("addressLine2")
    var lineTwo: String? = null
        private set

    @JsonProperty("city")
    var city: String? = null
        private set

    @JsonProperty("country")
    var country: String? = null
        private set
}
