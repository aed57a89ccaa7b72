/*
 * Plain image description used for template previews, thumbnails and region sample images. It
 * holds hash, MIME type, name, size, width, height and URL, each nullable and read-only to outside
 * code.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

@Suppress("unused")
class ProductTemplateImage : Serializable {
    @JsonProperty("hash")
    var hash: String? = null
        private set

    @JsonProperty("height")
    var height: Long? = null
        private set

    @JsonProperty("mime")
    var mime: String? = null
        private set

    @JsonProperty("name")
    var name: String? = null
        private set

    @JsonProperty("size")
    var size: Long? = null
        private set

    @JsonProperty("url")
    var url: String? = null
        private set

    @JsonProperty("width")
    var width: Long? = null
        private set
}
