/*
 * Carries the "default" flag of a link between product lists. The value is read into isDefault and
 * returned as parsed, so it is null when missing.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListListMetaData
import java.io.Serializable

class V2ProductListListMetaData : IProductListListMetaData, Serializable {
    @JsonProperty("default")
    private var isDefault: Boolean? = null

    override fun isDefault(): Boolean? = isDefault
}
