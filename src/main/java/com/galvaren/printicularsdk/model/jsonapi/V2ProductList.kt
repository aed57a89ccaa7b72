/*
 * Holds one product list resource from a JSON:API document. Its names and metadata come from
 * attributes, while images, rows and child links come from relationships resolved by
 * jsonapi-converter. Child lists are reached through V2ProductListList entries. Each entry points
 * to a parent and a child V2ProductList, so lists can nest into a tree.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IProductList
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListImage
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListList
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListRow
import java.io.Serializable

@Type("ProductList")
class V2ProductList : IProductList, Serializable {
    @Id
    private var id: String? = null

    @JsonProperty("listKey")
    private var listKey: String? = null

    @JsonProperty("name")
    private var name: String? = null

    @JsonProperty("displayName")
    private var displayName: String? = null

    @Relationship("productListImages")
    private var productListImages: List<V2ProductListImage>? = null

    /**
     * These are link records rather than lists. Each entry holds the child list along with its
     * sort order and metadata.
     */
    @Relationship("childProductListLists")
    private var childProductListLists: List<V2ProductListList>? = null

    @Relationship("productListRows")
    private var productListRows: List<V2ProductListRow>? = null

    @JsonProperty("metaData")
    private var metaData: V2ProductListMetaData? = null

    fun getId(): String? = id

    fun setId(id: String?) {
        this.id = id
    }

    override fun getListKey(): String? = listKey

    override fun getName(): String? = name

    override fun getDisplayName(): String? = displayName

    /**
     * Returns the stored list itself, seen through the interface element type. It is null when the
     * relationship is absent, and the two list getters below behave the same way.
     */
    override fun getProductListImages(): List<IProductListImage>? = productListImages

    override fun getChildProductListLists(): List<IProductListList>? = childProductListLists

    override fun getProductListMetaData(): IProductListMetaData? = metaData

    override fun getProductListRows(): List<IProductListRow>? = productListRows
}
