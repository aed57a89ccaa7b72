/*
 * Maps the JSON strings store-first and product-first to constants, with UNKNOWN as Jackson's
 * fallback for unrecognized values.
 */
package com.galvaren.printicularsdk.model.jsonapi.base

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue
import com.fasterxml.jackson.annotation.JsonProperty

enum class UserFlowType {
    @JsonProperty("store-first")
    STORE_FIRST,
    @JsonProperty("product-first")
    PRODUCT_FIRST,
    @JsonEnumDefaultValue
    UNKNOWN
}
