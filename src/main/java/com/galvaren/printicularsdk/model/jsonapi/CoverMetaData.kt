/*
 * Holds a cover's width, height and display information from JSON. Width and height are nullable
 * and can be overwritten after parsing through the setters.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.ICoverMetaData
import java.io.Serializable

class CoverMetaData : Serializable, ICoverMetaData {
    @JsonProperty("width")
    private var width: Double? = null
    override fun getWidth(): Double? = width

    @JsonProperty("height")
    private var height: Double? = null
    override fun getHeight(): Double? = height

    /**
     * Lateinit: if the JSON had no displayInformation, getDisplayInformation throws
     * UninitializedPropertyAccessException instead of returning null.
     */
    @JsonProperty("displayInformation")
    private lateinit var displayInformation: DisplayInformation
    override fun getDisplayInformation(): DisplayInformation = displayInformation

    fun setWidth(width: Double) {
        this.width = width
    }

    fun setHeight(height: Double) {
        this.height = height
    }
}
