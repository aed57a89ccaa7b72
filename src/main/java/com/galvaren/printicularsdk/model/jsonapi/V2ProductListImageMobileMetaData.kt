/*
 * Holds the three boolean flags of a product list image's mobile metadata, as parsed from JSON.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListImageMobileMetaData
import java.io.Serializable

class V2ProductListImageMobileMetaData : IProductListImageMobileMetaData, Serializable {
    @JsonProperty("selected")
    private var selected: Boolean? = null

    @JsonProperty("thumbnail")
    private var thumbnail: Boolean? = null

    @JsonProperty("tabIcon")
    private var tabIcon: Boolean? = null

    /**
     * Each flag is returned as parsed, so it is null rather than false when its key is missing.
     */
    override fun isSelected(): Boolean? = selected

    override fun isThumbnail(): Boolean? = thumbnail

    override fun isTabIcon(): Boolean? = tabIcon
}
