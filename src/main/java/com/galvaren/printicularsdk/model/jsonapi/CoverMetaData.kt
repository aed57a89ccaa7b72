package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.ICoverMetaData
import java.io.Serializable

class CoverMetaData : Serializable, ICoverMetaData {
    @JsonProperty("width")
    override var width: Double? = null
        private set

    @JsonProperty("height")
    override var height: Double? = null
        private set

    /**
     * Reading this before JSON or code assigns it throws UninitializedPropertyAccessException.
     */
    @JsonProperty("displayInformation")
    override lateinit var displayInformation: DisplayInformation

    /**
     * Explicit setters, because the property setters are private.
     */
    fun setWidth(width: Double) {
        this.width = width
    }

    fun setHeight(height: Double) {
        this.height = height
    }
}
