/*
 * JSON:API join resource linking a template to a category, with its own sort order and timestamps.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.V2Category
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory

import java.io.Serializable

@Type("ProductTemplateCategory")
class ProductTemplateCategory : Serializable {
    @Id
    var id: String? = null

    /**
     * Stored as the concrete V2Category for mapping but exposed to callers only as ICategory
     * through category.
     */
    @Relationship("category")
    private var v2Category: V2Category? = null

    @JsonProperty("sortOrder")
    private var sortOrder: Int? = null

    @JsonProperty("createdAt")
    var createdAt: String? = null
        private set

    @JsonProperty("updatedAt")
    var updatedAt: String? = null
        private set

    val category: ICategory?
        get() = v2Category

    /**
     * Falls back to 0 when "sortOrder" is absent, so an unordered link sorts as position 0.
     */
    fun getSortOrder(): Int {
        return sortOrder ?: 0
    }
}
