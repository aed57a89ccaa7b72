/*
 * JSON:API resource of type ProductTemplate describing a printable template. It holds timestamps,
 * name, slug, type, preview and thumbnail images, variants with their pages, and category links
 * through a relationship. Every property except id is read-only to outside code.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type

import java.io.Serializable

@Type("ProductTemplate")
@Suppress("unused")
class ProductTemplate : Serializable {
    @Id
    var id: String? = null

    @JsonProperty("createdAt")
    var createdAt: String? = null
        private set

    @JsonProperty("name")
    var name: String? = null
        private set

    @JsonProperty("preview")
    var preview: ProductTemplateImage? = null
        private set

    /**
     * Mapped from the "slug" attribute although the property is named slud.
     */
    @JsonProperty("slug")
    var slud: String? = null
        private set

    @JsonProperty("templateType")
    var templateType: String? = null
        private set

    @JsonProperty("thumbnail")
    var thumbnail: ProductTemplateImage? = null
        private set

    @JsonProperty("updatedAt")
    var updatedAt: String? = null
        private set

    @JsonProperty("variants")
    var variants: List<ProductTemplateVariant>? = null
        private set

    @Relationship("productTemplateCategories")
    var categories: List<ProductTemplateCategory>? = null
        private set

    /**
     * Equality uses only id: two templates with the same id are equal whatever their other fields,
     * and two templates whose ids are both null are also equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductTemplate) return false

        return id == other.id
    }

    /**
     * Returns 0 for a null id, which keeps hashCode consistent with the id-only equals.
     */
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }
}
