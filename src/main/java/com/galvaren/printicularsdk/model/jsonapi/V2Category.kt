/*
 * Models a JSON:API "Category" resource with scalar attributes and two relationships: category
 * images and product template group types. The relationship lists keep their concrete V2 element
 * types for parsing. They are handed out as lists of the interface types.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.ICategoryImage
import com.galvaren.printicularsdk.model.jsonapi.base.IProductTemplateGroupType
import java.io.Serializable

/**
 * A v2 category
 */
@Type(value = "Category")
class V2Category: Serializable, ICategory {
    @Id
    private var id: String? = null

    @JsonProperty("name")
    private var name: String? = null

    @JsonProperty("displayName")
    private var displayName: String? = null

    @JsonProperty("usesProductTemplates")
    private var usesProductTemplates: Boolean? = null

    @JsonProperty("sortOrder")
    private var sortOrder: Int? = null

    @Relationship(value = "categoryImages")
    private var images: List<V2ProductCategoryImage>? = null

    @Relationship(value = "productTemplateGroupTypes")
    private var productTemplateGroupTypes: List<V2ProductTemplateGroupType>? = null

    override fun getCategoryImages(): List<ICategoryImage>? {
        // Returns a new ArrayList on each call, so callers may change the result without touching
        // the stored list. A missing relationship stays null.
        return images?.let { ArrayList(it) }
    }

    override fun getDisplayName(): String? {
        return displayName
    }

    override fun getId(): String? {
        return id
    }

    override fun getName(): String? {
        return name
    }

    override fun getProductTemplateGroupTypes(): List<IProductTemplateGroupType>? {
        // Uses the same copy-on-read as getCategoryImages, so each call allocates a fresh list.
        return productTemplateGroupTypes?.let { ArrayList(it) }
    }

    override fun getSortOrder(): Int? {
        return sortOrder
    }

    /**
     * A missing "usesProductTemplates" value counts as false.
     */
    override fun hasProductTemplates() = usesProductTemplates ?: false
}
