/*
 * Nested "template" object of a page, carrying only a URL that outside code can read but not set.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class ProductTemplateBaseTemplate : Serializable {
    @JsonProperty("url")
    var url: String? = null
        private set
}
