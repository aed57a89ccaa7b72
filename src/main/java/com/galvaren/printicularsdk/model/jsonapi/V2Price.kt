/*
 * Models a JSON:API resource of type Price: the currency is read under the key currency into
 * currencyCode, and the total is kept as a string and parsed when read. The IPrice getters for
 * created, updated and deleted times and for product id always return null here, since no field
 * backs them.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IPrice
import java.io.Serializable

@Type("Price")
class V2Price: Serializable, IPrice {
    @Id
    private var id: String? = null

    @JsonProperty("currency")
    private var currencyCode: String? = null

    @JsonProperty("nontaxable")
    private var nontaxable: Boolean? = null

    @JsonProperty("taxInclusive")
    private var taxInclusive: Boolean? = null

    @JsonProperty("total")
    private var total: String? = null

    @JsonProperty("retailerId")
    private var retailerId: String? = null

    override fun getRetailerId(): String? = retailerId

    override fun getCreatedAt(): String? = null

    override fun getCurrency(): String? = currencyCode

    override fun getDeletedAt(): String? = null

    fun getId() = id

    override fun getProductId(): Int? = null

    override fun getTaxInclusive() = taxInclusive

    /**
     * Parses on each call: "4.50" gives 4.5, no total gives null, and text that is not a number
     * throws NumberFormatException.
     */
    override fun getTotal() = total?.toDouble()

    override fun getUpdatedAt(): String? = null

    fun setId(id: String?) {
        this.id = id
    }
}
