/*
 * Holds the width, height and window of an image frame, as parsed from the "frame" object of image
 * metadata. The window keeps the concrete Window type for parsing but is returned only as IWindow,
 * so callers cannot rely on Window-specific members.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.json.templates.Window
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageFrame
import com.galvaren.printicularsdk.model.jsonapi.base.IWindow
import java.io.Serializable

class ProductImageFrame: Serializable, IProductImageFrame {

    @JsonProperty("window")
    private var window: Window? = null

    @JsonProperty("height")
    private var height: Int? = null
    override fun getHeight(): Int? = height

    @JsonProperty("width")
    private var width: Int? = null
    override fun getWidth(): Int? = width

    override fun getWindow(): IWindow? {
        return window
    }
}
