/*
 * Holds the mobile-only product flag "bestSeller". It stays false when the key is absent, so
 * isBestSeller never returns null despite its nullable type.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IProductMobileMetaData
import java.io.Serializable

class ProductMobileMetaData: Serializable, IProductMobileMetaData {

    @JsonProperty("bestSeller")
    private var isBestSeller = false

    override fun isBestSeller(): Boolean? {
        return isBestSeller
    }

    fun setBestSeller(isBestSeller: Boolean) {
        this.isBestSeller = isBestSeller
    }

}
