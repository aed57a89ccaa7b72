/*
 * Jackson model for one page of picked items and the token for the following page.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class PickerMediaItemListResult {

    /**
     * Filled from the JSON key mediaItems despite the property name.
     */
    @get:JsonProperty("mediaItems")
    var pickedMediaItems: List<PickedMediaItem>? = null
        private set

    @get:JsonProperty("nextPageToken")
    @set:JsonProperty("nextPageToken")
    var nextPageToken: String? = null
}
