/*
 * Wraps the "mobile" object of a product list image's metadata and hands it out through
 * IProductListImageMetaData. The value is null when that object is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListImageMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListImageMobileMetaData
import java.io.Serializable

class V2ProductListImageMetaData : IProductListImageMetaData, Serializable {
    @JsonProperty("mobile")
    private var mobileMetaData: V2ProductListImageMobileMetaData? = null

    override fun getMobileMetaData(): IProductListImageMobileMetaData? = mobileMetaData
}
