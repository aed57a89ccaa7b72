/*
 * Holds optional width and height integers, each left null when the JSON omits it.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class MediaFileMetaData {
    @JsonProperty("width")
    var width: Int? = null

    @JsonProperty("height")
    var height: Int? = null
}
