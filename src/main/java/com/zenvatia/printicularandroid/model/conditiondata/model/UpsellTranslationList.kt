package com.zenvatia.printicularandroid.model.conditiondata.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Pairs of product ids read from the upsell remote setting: products in the order and the products
 * offered for them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class UpsellTranslationList {
    @JsonProperty("productIds")
    var productIds: List<String> = emptyList()

    @JsonProperty("upsellProductIds")
    var upsellProductIds: List<String> = emptyList()
}
