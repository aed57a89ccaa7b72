/*
 * Models a "ClientRegionProductList" resource that attaches one product list to a client region
 * under a section name and a locale, both kept as delivered strings. Each getter returns null when
 * the response omits its value, and nothing here filters by locale or section.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegionProductList
import com.galvaren.printicularsdk.model.jsonapi.base.IProductList
import java.io.Serializable

@Type("ClientRegionProductList")
class V2ClientRegionProductList : Serializable, IClientRegionProductList {
    @Id
    var id: String? = null

    @JsonProperty("section")
    private var section: String? = null

    @JsonProperty("locale")
    private var locale: String? = null

    @Relationship("productList")
    private var productList: V2ProductList? = null

    override fun getLocale(): String? {
        return locale
    }

    override fun getProductList(): IProductList? {
        return productList
    }

    override fun getSection(): String? {
        return section
    }
}
