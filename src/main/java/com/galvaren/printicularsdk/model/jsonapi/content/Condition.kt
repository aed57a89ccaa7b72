/*
 * Condition read from JSON, made of product codes and a product quantity. Both stay null when
 * absent, and outside code can only read them.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class Condition : Serializable {
    @JsonProperty("productCodes")
    var productCodes: List<String>? = null
        private set

    @JsonProperty("productQuantity")
    var productQuantity: Int? = null
        private set
}
