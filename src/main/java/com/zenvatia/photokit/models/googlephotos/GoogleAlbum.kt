/*
 * Jackson bean for one Google Photos album, with every field nullable so that missing keys stay
 * null.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class GoogleAlbum {
    @JsonProperty("id")
    var id: String? = null

    @JsonProperty("title")
    var title: String? = null

    @JsonProperty("productUrl")
    var productUrl: String? = null

    /**
     * Boolean? keeps an absent value apart from false.
     */
    @JsonProperty("isWriteable")
    var isWriteable: Boolean? = null

    @JsonProperty("mediaItemsCount")
    var mediaItemsCount: Int? = null

    @JsonProperty("coverPhotoBaseUrl")
    var coverPhotoBaseUrl: String? = null

    @JsonProperty("coverPhotoMediaItemId")
    var coverPhotoMediaItemId: String? = null
}
