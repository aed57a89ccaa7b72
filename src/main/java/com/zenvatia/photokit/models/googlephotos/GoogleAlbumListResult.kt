/*
 * Holds one page of GoogleAlbum entries and the token used to request the next page.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class GoogleAlbumListResult {
    @JsonProperty("albums")
    var albums: List<GoogleAlbum>? = null

    @JsonProperty("nextPageToken")
    var nextPageToken: String? = null
}
