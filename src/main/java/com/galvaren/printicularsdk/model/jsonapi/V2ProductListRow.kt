/*
 * Maps a JSON:API "ProductListRow" resource onto the IProductListRow interface. The JSON:API
 * converter fills the private fields from the resource's attributes and its
 * "productListRowProducts" relationship, and the interface getters read them back. The getters add
 * defaults so callers never see a null sort order, and the product list is handed out as a copy.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListRow
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListRowMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListRowProduct
import java.io.Serializable

@Type(value = "ProductListRow")
class V2ProductListRow: Serializable, IProductListRow {

    @field:Id
    var id: String? = null

    @field:JsonProperty("displayName")
    private var displayName: String? = null

    @field:JsonProperty("name")
    private var name: String? = null

    @field:JsonProperty("sortOrder")
    private var sortOrder: Int? = null

    /**
     * Filled from the resources linked through "productListRowProducts"; left null when the
     * relationship is missing.
     */
    @field:Relationship(value = "productListRowProducts")
    private var productListRowProducts: List<V2ProductListRowProduct>? = null

    @field:JsonProperty("metaData")
    private var metaData: V2ProductListRowMetaData? = null

    override fun getDisplayName(): String? = displayName
    override fun getMetaData(): IProductListRowMetaData? = metaData
    override fun getName(): String? = name
    /**
     * toList() builds a new list, so callers cannot change this row's products through the result;
     * a null field stays null.
     */
    override fun getProductListRowProducts(): List<IProductListRowProduct>? = productListRowProducts?.toList()
    /**
     * A missing sortOrder reads as 0, so a row with null and a row with 0 sort the same.
     */
    override fun getSortOrder(): Int = sortOrder ?: 0
}
