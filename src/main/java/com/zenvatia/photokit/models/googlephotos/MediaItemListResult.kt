/*
 * Jackson model for one page of media items, plus the token that requests the next page.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class MediaItemListResult {

    @get:JsonProperty("mediaItems")
    var mediaItems: List<MediaItem>? = null
        private set

    @get:JsonProperty("nextPageToken")
    @set:JsonProperty("nextPageToken")
    var nextPageToken: String? = null
}
