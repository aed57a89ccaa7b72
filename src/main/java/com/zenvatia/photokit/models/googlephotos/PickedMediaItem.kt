/*
 * One picked item, with its id, a creation time kept as an unparsed string, and nested file
 * details.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class PickedMediaItem {
    @get:JsonProperty("id")
    @set:JsonProperty("id")
    var id: String? = null

    @get:JsonProperty("createTime")
    @set:JsonProperty("createTime")
    var createTime: String? = null

    @get:JsonProperty("mediaFile")
    @set:JsonProperty("mediaFile")
    var mediaFile: MediaFile? = null
}
