/*
 * A JSON:API resource naming a product template group tag by a name and a display title.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import java.io.Serializable

@Type("ProductTemplateGroupTag")
class ProductTemplateGroupTag: Serializable {

    @Id
    var id: String? = null

    @JsonProperty("name")
    lateinit var name: String

    @JsonProperty("title")
    lateinit var title: String


    /**
     * Returns the name, so the tag prints as its name; calling this before name is set throws.
     */
    override fun toString(): String {
        return name ?: ""
    }
}
