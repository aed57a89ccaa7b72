/*
 * Data class of search parameters (album id, page size and page token), each defaulting to null.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

data class PhotoSearch(
    @JsonProperty("albumId")
    var albumId: String? = null,

    @JsonProperty("pageSize")
    var pageSize: Int? = null,

    @JsonProperty("pageToken")
    var pageToken: String? = null
)
