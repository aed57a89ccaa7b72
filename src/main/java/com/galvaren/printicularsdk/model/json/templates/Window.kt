package com.galvaren.printicularsdk.model.json.templates

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IWindow
import java.io.Serializable

/**
 * The "window" of a product image frame. Each value stays null when its key is absent.
 */
class Window : Serializable, IWindow {
    @JsonProperty("x")
    override var x: Double? = null
        private set

    @JsonProperty("y")
    override var y: Double? = null
        private set

    @JsonProperty("width")
    override var width: Double? = null
        private set

    @JsonProperty("height")
    override var height: Double? = null
        private set
}
