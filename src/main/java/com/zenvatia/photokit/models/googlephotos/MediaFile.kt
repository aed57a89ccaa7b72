/*
 * Holds the JSON fields for one media file. Jackson reads and writes each field under the same key
 * as its property, and a field stays null when its key is absent.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class MediaFile {

    @get:JsonProperty("baseUrl")
    @set:JsonProperty("baseUrl")
    var baseUrl: String? = null

    @get:JsonProperty("filename")
    @set:JsonProperty("filename")
    var filename: String? = null

    @get:JsonProperty("mediaFileMetadata")
    @set:JsonProperty("mediaFileMetadata")
    var mediaFileMetadata: MediaFileMetaData? = null

    @get:JsonProperty("mimeType")
    @set:JsonProperty("mimeType")
    var mimeType: String? = null
}
