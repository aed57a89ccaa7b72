/*
 * Maps one shipping choice of JSON:API type PrintServiceShippingMethod onto IShippingOption.
 * Prices are read from snake_case attributes as nullable Doubles and are read-only outside the
 * class. Nothing is computed here: each figure is what the server sent, and it is null when
 * absent.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IShippingOption
import java.io.Serializable

@Type("PrintServiceShippingMethod")
class PrintServiceShippingMethod : Serializable, IShippingOption {

    /**
     * Kept private so the interface getter below can give a non-null id.
     */
    @Id
    private var idValue: String? = null

    @JsonProperty("name")
    override var name: String? = null
        private set

    @JsonProperty("sort_order")
    override var sortOrder: Int? = null
        private set

    @JsonProperty("freight_subtotal")
    override var freightSubtotal: Double? = null
        private set

    @JsonProperty("freight_discount")
    override var freightDiscount: Double? = null
        private set

    @JsonProperty("tax")
    override var tax: Double? = null
        private set

    @JsonProperty("freight_tax")
    override var freightTax: Double? = null
        private set

    @JsonProperty("total")
    override var total: Double? = null
        private set

    @JsonProperty("freight_total")
    override var freightTotal: Double? = null
        private set

    @JsonProperty("total_discount")
    override var totalDiscount: Double? = null
        private set

    @JsonProperty("description")
    override var description: String? = null
        private set

    /**
     * A missing id reads as an empty string instead of null.
     */
    override fun getId(): String {
        return idValue ?: ""
    }
}
