/*
 * Holds a nullable width, height, creation time as an unparsed string, and photo details.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class MediaMetadata {
    @JsonProperty("width")
    var width: Int? = null

    @JsonProperty("height")
    var height: Int? = null

    @JsonProperty("creationTime")
    var creationTime: String? = null

    /**
     * The JSON key photo maps to photoInfo.
     */
    @JsonProperty("photo")
    var photoInfo: PhotoInfo? = null
}
