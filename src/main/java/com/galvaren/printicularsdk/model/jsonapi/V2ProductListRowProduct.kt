/*
 * Maps a "ProductListRowProduct" resource, which links one product into a row with its own sort
 * order and metadata. The product arrives through the "product" relationship, and isDefault is
 * read through the nested metadata object.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListRowProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListRowProductMetaData
import java.io.Serializable

@Type(value = "ProductListRowProduct")
class V2ProductListRowProduct: Serializable, IProductListRowProduct {

    @field:Id
    var id: String? = null

    @field:JsonProperty("sortOrder")
    private var sortOrder: Int? = 0

    @field:Relationship(value = "product")
    private var product: V2Product? = null

    @field:JsonProperty("metaData")
    private  var metaData: V2ProductListRowProductMetaData? = null

    override fun getMetaData(): IProductListRowProductMetaData? = metaData
    override fun getProduct(): IProduct? = product
    override fun getSortOrder(): Int = sortOrder ?: 0
    /**
     * Null when the resource has no metaData object, and also when that object lacks the "default"
     * key.
     */
    override fun isDefault(): Boolean? = metaData?.isDefault()
}
