/*
 * Describes one rectangular design region by x and y position, width and height, plus a key
 * string; each value is null until deserialized or set.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Defines a region of the design.
 */
open class ProductTemplateRegion : Serializable {

    @JsonProperty("height")
    var height: Double? = null
        private set

    /**
     * There is no public setter, so outside code cannot assign the key; it comes from
     * deserialization.
     */
    @JsonProperty("key")
    var key: String? = null
        private set

    @JsonProperty("width")
    var width: Double? = null
        private set

    @JsonProperty("x")
    var x: Double? = null
        private set

    @JsonProperty("y")
    var y: Double? = null
        private set

    fun setHeight(height: Double) {
        this.height = height
    }

    fun setWidth(width: Double) {
        this.width = width
    }

    fun setX(x: Double) {
        this.x = x
    }

    fun setY(y: Double) {
        this.y = y
    }

}
