/*
 * Holds the two cart line-item text colors parsed from the product's "cart" metadata, and returns
 * each color string exactly as received. The getter names drop the "Text" part of the JSON keys.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IProductMetaDataCart
import java.io.Serializable

class ProductMetaDataCart: Serializable, IProductMetaDataCart {
    @JsonProperty("lineItemRowTextColor")
     private var lineItemRowTextColor: String? = null

    @JsonProperty("lineItemPriceTextColor")
    private var lineItemPriceTextColor: String? = null

    override fun lineItemRowColor(): String? {
        return lineItemRowTextColor
    }

    override fun lineItemPriceColor(): String? {
        return lineItemPriceTextColor
    }
}
