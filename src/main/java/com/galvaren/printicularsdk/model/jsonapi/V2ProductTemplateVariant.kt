package com.galvaren.printicularsdk.model.jsonapi

import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import java.io.Serializable

/**
 * JSON:API resource "ProductTemplateVariant". A line item links the chosen variant by id only.
 */
@Type("ProductTemplateVariant")
class V2ProductTemplateVariant : Serializable {
    @Id
    private var id: String? = null

    fun getId(): String? = id

    fun setId(id: String?) {
        this.id = id
    }
}
