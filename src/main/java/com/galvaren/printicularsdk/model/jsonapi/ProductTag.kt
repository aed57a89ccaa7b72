/*
 * Represents a JSON:API resource of type "ProductTag" with an id and a name. The id is publicly
 * writable, while the name can only be read.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IProductTag
import java.io.Serializable

@Type(value = "ProductTag")
class ProductTag : Serializable, IProductTag {

    @field:Id
    var id: String? = null

    @JsonProperty("name")
    private var name: String? = null

    override fun getName(): String? {
        return name
    }
}
