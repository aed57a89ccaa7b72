/*
 * Maps an "OrderShippingMethodOption" resource, one selectable shipping method with its freight
 * and order amounts, to IShippingOption. Every amount is kept as a nullable Double as received,
 * and the getters return them unchanged. There are two exceptions: the id falls back to an empty
 * string, and the freight subtotal has no backing field.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IShippingOption
import java.io.Serializable

@Type(value = "OrderShippingMethodOption")
class V2ShippingOption: Serializable, IShippingOption {

    /**
     * Private, so it can only be read through getId.
     */
    @field:Id
    private var id: String? = null

    @field:JsonProperty("name")
    private var name: String? = null

    @field:JsonProperty("description")
    private var description: String? = null

    @field:JsonProperty("freightTotal")
    private var freightTotal: Double? = null

    @field:JsonProperty("freightTax")
    private var freightTax: Double? = null

    @field:JsonProperty("freightDiscount")
    private var freightDiscount: Double? = null

    @field:JsonProperty("total")
    private var total: Double? = null

    @field:JsonProperty("tax")
    private var tax: Double? = null

    @field:JsonProperty("totalDiscount")
    private var totalDiscount: Double? = null

    @field:JsonProperty("sortOrder")
    private var sortOrder: Int? = null

    override fun getDescription(): String? = description

    override fun getFreightDiscount(): Double? = freightDiscount

    /**
     * No JSON key feeds this value, so it is always null.
     */
    override fun getFreightSubtotal(): Double? = null

    override fun getFreightTax(): Double? = freightTax

    override fun getFreightTotal(): Double? = freightTotal

    /**
     * Returns an empty string instead of null when the resource had no id.
     */
    override fun getId(): String = id ?: ""

    override fun getName(): String? = name

    /**
     * Unlike the product list rows, a missing sort order stays null here rather than becoming 0.
     */
    override fun getSortOrder(): Int? = sortOrder

    override fun getTax(): Double? = tax

    override fun getTotal(): Double? = total

    override fun getTotalDiscount(): Double? = totalDiscount
}
