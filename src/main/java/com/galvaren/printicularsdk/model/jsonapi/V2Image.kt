/*
 * Holds an "Image" resource's metadata: full and thumbnail URLs, file name, dimensions, byte size,
 * MIME type and checksum. The JSON key fullUrl maps to url and bytesize maps to byteSize. Every
 * property except id has a private setter, so outside this class they are read-only.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import java.io.Serializable

@Type("Image")
class V2Image : Serializable{
    @Id
    var id: String? = null

    @JsonProperty("fullUrl")
    var url: String? = null
        private set

    @JsonProperty("thumbnailUrl")
    var thumbnailUrl: String? = null
        private set

    @JsonProperty("filename")
    var filename: String? = null
        private set

    @JsonProperty("width")
    var width: Int? = null
        private set

    @JsonProperty("height")
    var height: Int? = null
        private set

    @JsonProperty("bytesize")
    var byteSize: Long? = null
        private set

    @JsonProperty("mimeType")
    var mimeType: String? = null
        private set

    @JsonProperty("checksum")
    var checksum: String? = null
        private set
}
