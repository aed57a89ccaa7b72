/*
 * JSON:API resource of type ImageRegion holding an optional sample image. Because it extends
 * ProductTemplateRegion, a page can list it together with text regions.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

import java.io.Serializable

@Type("ImageRegion")
class ProductTemplateImageRegion : ProductTemplateRegion(), Serializable {
    @Id
    var id: String? = null

    @JsonProperty("sampleImage")
    var sampleImage: ProductTemplateImage? = null
        private set
}
