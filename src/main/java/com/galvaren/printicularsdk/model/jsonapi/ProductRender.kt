/*
 * Holds the render width and height from product metadata. Both are readable through
 * IProductRender but can be changed only inside this class.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IProductRender
import java.io.Serializable

class ProductRender: Serializable, IProductRender {
    @JsonProperty("width")
    override var width: Int? = null
        private set

    @JsonProperty("height")
    override var height: Int? = null
        private set
}
