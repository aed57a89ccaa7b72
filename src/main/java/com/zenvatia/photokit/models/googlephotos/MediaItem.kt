/*
 * Jackson bean for one photo library item: id, description, links, MIME type, file name and nested
 * MediaMetadata, all nullable.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class MediaItem {
    @JsonProperty("id") var id: String? = null
    @JsonProperty("description") var description: String? = null
    @JsonProperty("productUrl") var productUrl: String? = null
    @JsonProperty("baseUrl") var baseUrl: String? = null
    @JsonProperty("mimeType") var mimeType: String? = null
    /**
     * Nested object that carries the dimensions and creation time.
     */
    @JsonProperty("mediaMetadata") var mediaMetadata: MediaMetadata? = null
    @JsonProperty("filename") var filename: String? = null
}
