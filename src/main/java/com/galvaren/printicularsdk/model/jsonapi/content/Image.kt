/*
 * Describes an image by hash, MIME type, name and URL, plus optional pixel dimensions and byte
 * size, filled from JSON.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class Image: Serializable {

    @JsonProperty("hash")
    lateinit var hash: String

    /**
     * Height, size and width stay null until set; the public setters accept only non-null values,
     * so outside code cannot clear them.
     */
    @JsonProperty("height")
    var height: Int? = null
        private set

    @JsonProperty("mime")
    lateinit var mime: String

    @JsonProperty("name")
    lateinit var name: String

    @JsonProperty("size")
    var size: Long? = null
        private set

    @JsonProperty("url")
    lateinit var url: String

    @JsonProperty("width")
    var width: Int? = null
        private set

    fun setHeight(height: Int) {
        this.height = height
    }

    fun setSize(size: Long) {
        this.size = size
    }

    fun setWidth(width: Int) {
        this.width = width
    }
}
