package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListRowProductMetaData
import java.io.Serializable

/**
 * Keeps only the "default" key, which marks the row's default product; null when absent.
 */
class V2ProductListRowProductMetaData: Serializable, IProductListRowProductMetaData {
    @JsonProperty("default")
    private var isDefault: Boolean? = null

    fun isDefault(): Boolean? = isDefault
}
