/*
 * Holds one link between two product lists from a JSON:API document. The parent and child lists
 * are related resources, and the link carries its own sort order and metadata.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IProductList
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListList
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListListMetaData
import java.io.Serializable

@Type("ProductListList")
class V2ProductListList : IProductListList, Serializable {
    @Id
    private var id: String? = null

    /**
     * Both ends are V2ProductList resources resolved by jsonapi-converter. Either end is null when
     * its relationship is absent.
     */
    @Relationship("parentProductList")
    private var parentProductList: V2ProductList? = null

    @Relationship("childProductList")
    private var childProductList: V2ProductList? = null

    @JsonProperty("sortOrder")
    private var sortOrder: Int? = null

    @JsonProperty("metaData")
    private var metaData: V2ProductListListMetaData? = null

    fun getId(): String? = id

    fun setId(id: String?) {
        this.id = id
    }

    override fun getChildProductList(): IProductList? = childProductList

    override fun getParentProductList(): IProductList? = parentProductList

    /**
     * An absent sortOrder reads as 0, the same as an explicit 0.
     */
    override fun getSortOrder(): Int = sortOrder ?: 0

    /**
     * Holds the link's default flag, or null when the document has no metaData.
     */
    override fun getMetaData(): IProductListListMetaData? = metaData
}
