/*
 * Models a "ClientProduct" resource that places one product into a client's catalogue with a sort
 * order.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IClientProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import java.io.Serializable

@Type("ClientProduct")
class V2ClientProduct : Serializable, IClientProduct {
    @Id
    private var id: String? = null

    @JsonProperty("sortOrder")
    private var sortOrder: Int? = null

    @Relationship("product")
    private var product: V2Product? = null

    override fun getId(): String? {
        return id
    }

    /**
     * Each call writes sortOrder into the linked product's position before returning it, even when
     * sortOrder is null, so a product reached this way reports this entry's order. If two client
     * products held the same product instance, whichever was read last would decide its position.
     */
    override fun getProduct(): IProduct? {
        product?.position = sortOrder
        return product
    }

    override fun getSortOrder(): Int? {
        return sortOrder
    }

    fun setProduct(product: V2Product) {
        this.product = product
    }

    fun setSortOrder(sortOrder: Int) {
        this.sortOrder = sortOrder
    }
}
