/*
 * JSON:API resource of type TextRegion that holds alignment, colour, font, size and placeholder
 * text, all read-only to outside code. It extends ProductTemplateRegion, so allRegions can return
 * it with image regions.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

import java.io.Serializable

@Type("TextRegion")
@Suppress("unused")
class ProductTemplateTextRegion : ProductTemplateRegion(), Serializable {
    @Id
    var id: String? = null

    @JsonProperty("align")
    var alignment: String? = null
        private set

    @JsonProperty("color")
    var color: String? = null
        private set

    @JsonProperty("font")
    var font: String? = null
        private set

    @JsonProperty("placeholder")
    var placeHolderText: String? = null
        private set

    @JsonProperty("size")
    var size: Double? = null
        private set
}
